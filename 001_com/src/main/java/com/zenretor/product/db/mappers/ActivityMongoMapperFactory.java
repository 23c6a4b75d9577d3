/*
 * Creates an ActivityMongoMapper for Activity and any of its subclasses. It passes along the
 * polymorphic mapping for the requested type and the MongoMapper given at construction, so each
 * created mapper shares that MongoMapper. Any other class gets null.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.PolymorphicMapping;

import java.lang.reflect.Type;

public class ActivityMongoMapperFactory implements JsonTypeMapperFactory {

	MongoMapper productMongoMapper;
	
  public ActivityMongoMapperFactory(MongoMapper productMongoMapper) {
    super();
    this.productMongoMapper = productMongoMapper;
  }

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (Activity.class.isAssignableFrom(clazz)) {
      PolymorphicMapping polymorphicMapping = mappings.getPolymorphicMapping(type);
      return new ActivityMongoMapper(polymorphicMapping, productMongoMapper);
    }
    return null;
  }

}
