/*
 * Creates an ActivityStreamMapper for Activity and any of its subclasses. It passes along the
 * polymorphic mapping for the requested type and the StreamMapper given at construction. Every
 * other class gets null.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.PolymorphicMapping;

import java.lang.reflect.Type;

public class ActivityStreamMapperFactory implements JsonTypeMapperFactory {

	StreamMapper streamMapper;
	
  public ActivityStreamMapperFactory(StreamMapper streamMapper) {
    super();
    this.streamMapper = streamMapper;
  }

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (Activity.class.isAssignableFrom(clazz)) {
      PolymorphicMapping polymorphicMapping = mappings.getPolymorphicMapping(type);
      return new ActivityStreamMapper(polymorphicMapping, streamMapper);
    }
    return null;
  }

}
