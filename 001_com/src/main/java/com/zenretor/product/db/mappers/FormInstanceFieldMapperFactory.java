/*
 * Supplies a FormInstanceFieldMapper built on the bean mapping for FormInstanceField, but only
 * when the requested type is exactly that class. Every other type gets null.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.form.FormInstanceField;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class FormInstanceFieldMapperFactory implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (type==FormInstanceField.class) {
      TypeMapping beanMapping = mappings.getTypeMapping(type);
      return new FormInstanceFieldMapper(beanMapping);
    }
    return null;
  }

}
