package com.zenretor.workflow.impl.json.types;

import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

/**
 * Reads and writes a bean with its type mapping. Subclasses adjust the bean before writing or
 * after reading and call the super method.
 */
public class BeanMapper<T> extends AbstractTypeMapper<T> {

  protected TypeMapping typeMapping;
  protected Mappings mappings;

  public BeanMapper(TypeMapping typeMapping) {
    this.typeMapping = typeMapping;
    this.mappings = typeMapping.getMappings();
  }

  @SuppressWarnings("unchecked")
  @Override
  public T read(Object json, JsonReader jsonReader) {
    return (T) typeMapping.read(json, jsonReader);
  }

  @Override
  public void write(T bean, JsonWriter jsonWriter) {
    typeMapping.write(bean, jsonWriter);
  }
}
