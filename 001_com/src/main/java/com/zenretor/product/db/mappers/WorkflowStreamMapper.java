/*
 * Reads workflow beans of any AbstractWorkflow subtype from stream JSON, then post-processes two
 * properties. A present access value is re-read by the StreamMapper into an AccessControlList and
 * attached with AccessControlList.setAccess. A string organizationId is replaced by an ObjectId.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

import org.bson.types.ObjectId;

public class WorkflowStreamMapper<T extends AbstractWorkflow> extends BeanMapper<T> {

  public static final String KEY_ORGANIZATION_ID = "organizationId";
  StreamMapper streamMapper;

  public WorkflowStreamMapper(TypeMapping typeMapping, StreamMapper streamMapper) {
    super(typeMapping);
    this.streamMapper = streamMapper;
  }

  @Override
  public T read(Object jsonValue, JsonReader jsonReader) {

    T workflow = super.read(jsonValue, jsonReader);
    // The access value is accepted as any object, and a null base result skips both steps instead
    // of failing.
    Object dbAccess = workflow!=null ? workflow.getProperty("access") : null;
    if (dbAccess!=null) {
      AccessControlList access = (AccessControlList) streamMapper.readJsonObject(dbAccess, AccessControlList.class);
      AccessControlList.setAccess(workflow, access);
    }
    
    Object organizationIdObject = workflow!=null ? workflow.getProperty(KEY_ORGANIZATION_ID) : null;
    // Only strings are converted, so an id that is already typed passes through; an invalid hex
    // string makes ObjectId throw.
    if (organizationIdObject instanceof String) {
      ObjectId organizationId = new ObjectId((String)organizationIdObject);
      workflow.setProperty(KEY_ORGANIZATION_ID, organizationId);
    }
    
    return workflow;
  }

}
