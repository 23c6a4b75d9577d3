/*
 * Resolves a group id into its group for workflow expressions. setDependencies fetches the group
 * and text type helpers and the GroupStore, and it has to run before dereference or getFieldLabel.
 * dereference turns the value into an ObjectId and answers "id" directly. Otherwise it looks the
 * group up within the organization of the current authenticated request, then returns the whole
 * group for "*" or passes other fields to the group type.
 */
package com.zenretor.product.types;

import com.zenretor.model.Group;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.bson.types.ObjectId;

public class GroupIdTypeImpl extends AbstractDataType<GroupIdType> {

  protected TextTypeImpl textTypeImpl;
  protected GroupTypeImpl groupTypeImpl;
  protected GroupStore groupStore;

  public GroupIdTypeImpl() {
    // This builds a fresh GroupIdType rather than the shared INSTANCE.
    super(new GroupIdType());
  }

  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    DataTypeService dataTypeService = this.dependencies.get(DataTypeService.class);
    this.groupTypeImpl = (GroupTypeImpl) dataTypeService.createDataType(GroupType.INSTANCE);
    this.textTypeImpl = (TextTypeImpl) dataTypeService.createDataType(TextType.INSTANCE);
    this.groupStore = dependencies.get(GroupStore.class);
  }

  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    ObjectId groupId = MongoHelper.toObjectId(value);

    if ("id".equals(fieldName)){
      return new TypedValueImpl(textTypeImpl, groupId!=null ? groupId.toString() : null);
    }

    // This is read for every field other than "id", even when groupId is null, so dereference
    // relies on a current RequestContext.
    ObjectId organizationId = RequestContext.current().getAuthenticatedOrganizationId();

    // The lookup is scoped by organization, so a group id from another organization resolves like
    // a missing one, as long as the store filters on it.
    Group group = (groupId != null ? groupStore.findById(organizationId, groupId) : null);

    if ("*".equals(fieldName)) {
      return new TypedValueImpl(groupTypeImpl, group);
    }
    return groupTypeImpl.dereference(group, fieldName, workflowInstance);
  }

  public String validateInternalValue(Object internalValue) {
    // Only the Java type is checked; null means valid, otherwise a translated message is returned.
    if (!(internalValue instanceof ObjectId)) {
      return I18nUtil.i18n("Group ID type values must be of type ObjectId.");
    }
    return null;
  }

  @Override
  public String getFieldLabel(String field) {
    // Labels are delegated to the group type.
    return groupTypeImpl.getFieldLabel(field);
  }
}
