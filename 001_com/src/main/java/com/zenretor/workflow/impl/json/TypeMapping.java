/*
 * Converts one bean class to and from a JSON object map through reflection on its fields. The
 * constructor collects the fields once, and read and write both walk that same list, naming each
 * JSON entry with mappings.getJsonFieldName. Reading builds the bean with its parameterless
 * constructor and lets the JsonReader convert each present value to the field's generic type.
 * Writing puts the type field first, then each non-null field converted by the JsonWriter, and
 * hands the finished map to the writer.
 */
package com.zenretor.workflow.impl.json;

import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps a bean class field by field: superclass fields first, except the ones Mappings ignores.
 * Null values are not written. A class with {@code @TypeName} also writes its type field.
 */
public class TypeMapping {

  protected Class<?> clazz;
  protected Mappings mappings;
  protected TypeField typeField;
  protected List<Field> fields = new ArrayList<>();

  public TypeMapping(Class<?> clazz, Mappings mappings) {
    this.clazz = clazz;
    this.mappings = mappings;
    TypeName typeName = clazz.getDeclaredAnnotation(TypeName.class);
    // getDeclaredAnnotation ignores inherited annotations, so only a class carrying @TypeName
    // itself writes a type field.
    this.typeField = typeName != null ? new TypeField(typeName.value()) : null;
    addFields(clazz);
  }

  private void addFields(Class<?> c) {
    if (c == null || c == Object.class) {
      return;
    }
    // Recursing before the loop puts superclass fields ahead of the class's own, e.g. A's fields
    // and then B's for B extends A.
    addFields(c.getSuperclass());
    for (Field field : c.getDeclaredFields()) {
      if (!mappings.isIgnored(field)) {
        field.setAccessible(true);
        fields.add(field);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public Object read(Object json, JsonReader jsonReader) {
    Map<String, Object> jsonObject = (Map<String, Object>) json;
    Object bean = newInstance();
    for (Field field : fields) {
      Object jsonFieldValue = jsonObject.get(mappings.getJsonFieldName(clazz, field));
      // A missing or null JSON value leaves the field as the constructor set it.
      if (jsonFieldValue != null) {
        try {
          field.set(bean, jsonReader.readObject(jsonFieldValue, field.getGenericType()));
        } catch (IllegalAccessException | IllegalArgumentException e) {
          throw new RuntimeException("Couldn't read field " + field.getName() + " of " + clazz.getName() + ": " + e.getMessage(), e);
        }
      }
    }
    return bean;
  }

  public void write(Object bean, JsonWriter jsonWriter) {
    Map<String, Object> jsonObject = jsonWriter.newJsonObject();
    if (typeField != null) {
      jsonObject.put(TypeField.NAME, typeField.getTypeName());
    }
    for (Field field : fields) {
      try {
        Object value = field.get(bean);
        if (value != null) {
          jsonObject.put(mappings.getJsonFieldName(clazz, field), jsonWriter.toJson(value));
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException("Couldn't write field " + field.getName() + " of " + clazz.getName() + ": " + e.getMessage(), e);
      }
    }
    // The writer gets the map only after all entries are in.
    jsonWriter.writeJson(jsonObject);
  }

  protected Object newInstance() {
    try {
      // setAccessible lets a private parameterless constructor serve as well.
      Constructor<?> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Couldn't create a " + clazz.getName() + " (it needs a constructor without parameters): " + e.getMessage(), e);
    }
  }

  public Mappings getMappings() {
    return mappings;
  }
}
