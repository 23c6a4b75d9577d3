/*
 * Supplies a WorkflowMongoMapper for AbstractWorkflow and every subclass, built from the requested
 * class's type mapping and the product MongoMapper. Other classes get null, so this factory
 * declines them.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class WorkflowMongoMapperFactory implements JsonTypeMapperFactory {

  MongoMapper productMongoMapper;

  public WorkflowMongoMapperFactory(MongoMapper productMongoMapper) {
    this.productMongoMapper = productMongoMapper;
  }

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (AbstractWorkflow.class.isAssignableFrom(clazz)) {
      // The type mapping is looked up for the exact requested class rather than for
      // AbstractWorkflow.
      TypeMapping typeMapping = mappings.getTypeMapping(clazz);
      return new WorkflowMongoMapper(typeMapping, productMongoMapper);
    }
    return null;
  }
}
