/*
 * Supplies a CaseValueMapper built on the bean mapping for CaseValue, but only when the requested
 * type is exactly CaseValue. Every other type gets null.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.controllers.model.CaseValue;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class CaseValueMapperFactory implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (type==CaseValue.class) {
      TypeMapping beanMapping = mappings.getTypeMapping(type);
      return new CaseValueMapper(beanMapping);
    }
    return null;
  }

}
