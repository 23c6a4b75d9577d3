/*
 * Exposes Case objects to workflows as a bean type. After the reflected bean fields are built,
 * creatorId is retyped as a user id, and two more fields, link and comments, are declared.
 * Dereferencing link on a non-null case computes the case's link from the request's organization
 * and the Configuration. Every other field, and link on a null value, is left to the bean lookup.
 */
package com.zenretor.product.types;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.product.task.Case;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.JavaBeanTypeImpl;
import com.zenretor.workflow.impl.data.types.LinkTypeImpl;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;
import com.zenretor.workflow.impl.data.types.ObjectFieldImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

public class CaseTypeImpl extends JavaBeanTypeImpl<CaseType> {

  public CaseTypeImpl() {
    super(CaseType.INSTANCE);
  }

  @Override
  protected void initializeFields() {
    super.initializeFields();
    // Requires the bean to expose a creatorId field, otherwise get returns null and this call
    // fails; the user-id type is configured with this type's own dependencies.
    this.fields.get("creatorId").setDataType(new UserIdTypeImpl().configuration(dependencies));
    this.fields.put("link", new ObjectFieldImpl("link", new LinkTypeImpl()));
    this.fields.put("comments", new ObjectFieldImpl("comments", new ListTypeImpl(new TextTypeImpl())));
  }

  @Override
  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    if (value!=null) {
      Case caze = (Case) value;
      // The link depends on the current request's authenticated organization, so it can only be
      // computed inside a request context.
      if ("link".equals(fieldName)) {
        Configuration configuration = dependencies.get(Configuration.class);
        String link = CaseDetail.getLink(caze, RequestContext.current().getAuthenticatedOrganization(), configuration);
        return new TypedValueImpl(new LinkTypeImpl(), link);
      }
    }
    return super.dereference(value, fieldName, workflowInstance);
  }

  @Override
  public boolean isStatic() {
    // Reports true; the dynamic types in this package (custom, dynamic choice) report false.
    return true;
  }
}
