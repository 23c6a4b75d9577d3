/*
 * Reads WorkflowInstance beans through the standard bean mapping, then replaces an organizationId
 * property held as a string with an ObjectId.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.workflow.api.workflowinstance.WorkflowInstance;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

import org.bson.types.ObjectId;

public class WorkflowInstanceStreamMapper extends BeanMapper<WorkflowInstance> {

  public static final String KEY_ORGANIZATION_ID = "organizationId";
  StreamMapper streamMapper;
  
  public WorkflowInstanceStreamMapper(TypeMapping typeMapping, StreamMapper streamMapper) {
    super(typeMapping);
    this.streamMapper = streamMapper;
  }

  @Override
  public WorkflowInstance read(Object jsonValue, JsonReader jsonReader) {
    WorkflowInstance workflowInstance = super.read(jsonValue, jsonReader);
    
    // A null base result skips the conversion, and a value of any other type, such as an ObjectId,
    // is left as is.
    Object organizationIdObject = workflowInstance!=null ? workflowInstance.getProperty(KEY_ORGANIZATION_ID) : null;
    if (organizationIdObject instanceof String) {
      // The ObjectId constructor throws on a string that is not a valid hex id, so a malformed
      // organizationId fails the whole read.
      ObjectId organizationId = new ObjectId((String)organizationIdObject);
      workflowInstance.setProperty(KEY_ORGANIZATION_ID, organizationId);
    }
    
    return workflowInstance;
  }
}
