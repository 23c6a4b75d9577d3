/*
 * Resolves user ids into users for workflow expressions and renders them as full names.
 * setDependencies, or configuration, which calls it and returns this, has to run first: it
 * supplies the text and user type helpers and the UserStore. dereference answers "id" from the id
 * alone. Otherwise it looks the user up, then returns the whole user for "*" or passes other
 * fields to the user type.
 */
package com.zenretor.product.types;

import com.zenretor.model.User;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.bson.types.ObjectId;

public class UserIdTypeImpl extends AbstractDataType<UserIdType> {

  protected TextTypeImpl textTypeImpl;
  protected UserTypeImpl userTypeImpl;
  protected UserStore userStore;

  public UserIdTypeImpl() {
    super(UserIdType.INSTANCE);
  }

  public UserIdTypeImpl(UserIdType userIdType) {
    super(userIdType);
  }

  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    DataTypeService dataTypeService = this.dependencies.get(DataTypeService.class);
    this.textTypeImpl = (TextTypeImpl) dataTypeService.createDataType(TextType.INSTANCE);
    this.userTypeImpl = (UserTypeImpl) dataTypeService.createDataType(UserType.INSTANCE);
    this.userStore = this.dependencies.get(UserStore.class);
  }

  public UserIdTypeImpl configuration(Dependencies dependencies) {
    // This fluent form lets a caller such as FileTypeImpl create and configure an instance in one
    // expression.
    setDependencies(dependencies);
    return this;
  }

  public String validateInternalValue(Object internalValue) {
    if (!(internalValue instanceof ObjectId)) {
      return I18nUtil.i18n("User ID type values must be of type ObjectId.");
    }
    return null;
  }

  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    ObjectId userId = MongoHelper.toObjectId(value);

    if ("id".equals(fieldName)){
      return new TypedValueImpl(textTypeImpl, userId!=null ? userId.toString() : null);
    }

    // Unlike the group lookup, this lookup takes no organization id.
    User user = (userId != null ? userStore.findById(userId) : null);

    if ("*".equals(fieldName)) {
      return new TypedValueImpl(userTypeImpl, user);
    }
    return userTypeImpl.dereference(user, fieldName, workflowInstance);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    // This is a direct cast rather than MongoHelper conversion, so a value of another type throws
    // ClassCastException.
    ObjectId userId = (ObjectId) value;

    User user = (userId != null ? userStore.findById(userId) : null);
    // A null id or an unknown user renders as an empty string.
    return (user != null ? user.getFullName() : "");
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public String getFieldLabel(String field) {
    // Labels are delegated to the user type, so for example "emailAddress" shows as "Email
    // address".
    return userTypeImpl.getFieldLabel(field);
  }

}
