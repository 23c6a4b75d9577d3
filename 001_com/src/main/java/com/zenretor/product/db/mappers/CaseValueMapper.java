/*
 * Maps case values whose value type is described by a DataType. On write, a missing type is
 * inferred from the value and stored on the case value before the bean is written. On read, the
 * raw JSON value is converted into the type's value type.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.controllers.model.CaseValue;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

public class CaseValueMapper extends BeanMapper<CaseValue> {

  public CaseValueMapper(TypeMapping beanMapping) {
    super(beanMapping);
  }

  @Override
  public void write(CaseValue caseValue, JsonWriter jsonWriter) {
    DataType sourceType = caseValue.getType();
    Object sourceValue = caseValue.getValue();
    if (sourceType == null && sourceValue != null) {
      // This changes the caseValue passed in, so it keeps the inferred type after writing. A null
      // value leaves the type null.
      sourceType = mappings.getTypeByValue(sourceValue);
      caseValue.setType(sourceType);
    }
    super.write(caseValue, jsonWriter);
  }

  @Override
  public CaseValue read(Object jsonCaseValue, JsonReader jsonReader) {

    CaseValue caseValue = super.read(jsonCaseValue, jsonReader);

    DataType type = caseValue.getType();
    Object jsonVariableValue = caseValue.getValue();
    // If either the type or the value is missing, the value stays as it was read by the bean
    // mapping, and a null value stays null.
    if (jsonVariableValue!=null && type!=null) {
      Object objectVariableValue = jsonReader.readObject(jsonVariableValue, type.getValueType());
      caseValue.setValue(objectVariableValue);
    }
    return caseValue;
  }
}
