package com.zenretor.product.db.mappers;

import com.zenretor.product.form.FormInstanceField;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

/**
 * Keeps the value of a form field and its data type together so that the value can be read back
 * as the right type.
 */
public class FormInstanceFieldMapper extends BeanMapper<FormInstanceField> {

  public FormInstanceFieldMapper(TypeMapping beanMapping) {
    super(beanMapping);
  }

  @Override
  public void write(FormInstanceField field, JsonWriter jsonWriter) {
    // Infers the type from the value when none is set, so that the stored form always carries the
    // type needed for reading.
    if (field.getType() == null && field.getValue() != null) {
      field.setType(mappings.getTypeByValue(field.getValue()));
    }
    super.write(field, jsonWriter);
  }

  @Override
  public FormInstanceField read(Object jsonField, JsonReader jsonReader) {
    FormInstanceField field = super.read(jsonField, jsonReader);
    DataType type = field.getType();
    Object jsonValue = field.getValue();
    // Without a type the value stays in raw form, e.g. a submitted value that the form bindings
    // convert to the type of its variable.
    if (jsonValue != null && type != null) {
      field.setValue(jsonReader.readObject(jsonValue, type.getValueType()));
    }
    return field;
  }
}
