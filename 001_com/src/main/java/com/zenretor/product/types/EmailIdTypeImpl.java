/*
 * Turns a stored email ObjectId into workflow values. The field "id" gives the id as text, "*"
 * gives the whole loaded Email, and any other field is handed to the email bean type.
 * setDependencies must run first, because it creates the email and text helper types.
 */
package com.zenretor.product.types;

import com.zenretor.model.Email;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.bson.types.ObjectId;

public class EmailIdTypeImpl extends AbstractDataType<EmailIdType> {

  protected EmailTypeImpl emailTypeImpl = null;
  protected TextTypeImpl textTypeImpl;

  public EmailIdTypeImpl() {
    super(EmailIdType.INSTANCE);
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    DataTypeService dataTypeService = this.dependencies.get(DataTypeService.class);
    this.emailTypeImpl = (EmailTypeImpl) dataTypeService.createDataType(EmailType.INSTANCE);
    this.textTypeImpl = (TextTypeImpl) dataTypeService.createDataType(TextType.INSTANCE);
  }

  @Override
  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    ObjectId emailId = MongoHelper.toObjectId(value);

    if ("id".equals(fieldName)) {
      // Returns the text form of the id without touching the store.
      return new TypedValueImpl(textTypeImpl, emailId != null ? emailId.toString() : null);
    }

    // The store is fetched and queried on every call other than "id"; a null id skips the query.
    EmailStore emailStore = dependencies.get(EmailStore.class);
    Email email = null;

    if (emailId != null) {
      email = emailStore.findById(emailId);
    }

    if ("*".equals(fieldName)) {
      // The whole-email value may hold null when the id is null or no email is stored.
      return new TypedValueImpl(emailTypeImpl, email);
    }

    return emailTypeImpl.dereference(email, fieldName, workflowInstance);
  }

  @Override
  public String validateInternalValue(Object internalValue) {
    // Only a real ObjectId instance passes; an id given as a hex string is rejected.
    if (!(internalValue instanceof ObjectId)) {
      return I18nUtil.i18n("Email ID type values must be of type ObjectId.");
    }
    return null;
  }

  @Override
  public String getFieldLabel(String field) {
    // Labels come entirely from the email bean type.
    return emailTypeImpl.getFieldLabel(field);
  }
}
