/*
 * Supplies a WorkflowInstanceStreamMapper for any class assignable to WorkflowInstance, subclasses
 * included, built from that class's type mapping and the shared StreamMapper. Any other class gets
 * null, meaning this factory declines it.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.workflow.api.workflowinstance.WorkflowInstance;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class WorkflowInstanceStreamMapperFactory implements JsonTypeMapperFactory {
  
  StreamMapper streamMapper;

  public WorkflowInstanceStreamMapperFactory(StreamMapper streamMapper) {
    this.streamMapper = streamMapper;
  }

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (WorkflowInstance.class.isAssignableFrom(clazz)) {
      // The mapping is looked up for the exact requested class rather than for WorkflowInstance.
      TypeMapping typeMapping = mappings.getTypeMapping(clazz);
      return new WorkflowInstanceStreamMapper(typeMapping, streamMapper);
    }
    return null;
  }
}
