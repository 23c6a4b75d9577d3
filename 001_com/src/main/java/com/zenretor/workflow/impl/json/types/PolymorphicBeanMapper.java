package com.zenretor.workflow.impl.json.types;

import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.PolymorphicMapping;

import java.util.Map;

/**
 * Reads a bean as the subclass that the type field of its JSON names, and writes a bean with the
 * type mapping of its own class.
 */
public class PolymorphicBeanMapper extends AbstractTypeMapper<Object> {

  protected PolymorphicMapping polymorphicMapping;

  public PolymorphicBeanMapper(PolymorphicMapping polymorphicMapping) {
    this.polymorphicMapping = polymorphicMapping;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object read(Object json, JsonReader jsonReader) {
    return polymorphicMapping.getTypeMapping((Map<String, Object>) json).read(json, jsonReader);
  }

  @Override
  public void write(Object bean, JsonWriter jsonWriter) {
    polymorphicMapping.getTypeMapping(bean.getClass()).write(bean, jsonWriter);
  }
}
