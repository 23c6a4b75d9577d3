/*
 * Chooses a stream mapper for workflow classes. EditorWorkflow and its subclasses get an
 * EditorWorkflowStreamMapper, any other AbstractWorkflow subtype gets the generic
 * WorkflowStreamMapper, and every other class gets null. Each mapper is built from the requested
 * class's type mapping and the shared StreamMapper.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class WorkflowStreamMapperFactory implements JsonTypeMapperFactory {

  StreamMapper streamMapper;

  public WorkflowStreamMapperFactory(StreamMapper streamMapper) {
    this.streamMapper = streamMapper;
  }

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    // This check must stay ahead of the AbstractWorkflow one; otherwise a class that passes both
    // would get the generic mapper.
    if (EditorWorkflow.class.isAssignableFrom(clazz)) {
      TypeMapping typeMapping = mappings.getTypeMapping(clazz);
      return new EditorWorkflowStreamMapper(typeMapping, streamMapper);
    }
    if (AbstractWorkflow.class.isAssignableFrom(clazz)) {
      TypeMapping typeMapping = mappings.getTypeMapping(clazz);
      return new WorkflowStreamMapper<>(typeMapping, streamMapper);
    }
    return null;
  }
}
