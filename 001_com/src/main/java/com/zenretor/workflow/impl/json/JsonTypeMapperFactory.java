package com.zenretor.workflow.impl.json;

import java.lang.reflect.Type;

/**
 * Supplies custom mappers. Mappings asks its factories in order of registration; the first mapper
 * that is not null is used for the type.
 */
public interface JsonTypeMapperFactory {

  /** Returns the mapper for the type, or null if this factory does not handle it. */
  JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings);
}
