package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;

/**
 * Describes the values of variables, bindings and fields. Each subclass carries a
 * {@link com.zenretor.workflow.api.json.TypeName}; stored data and BPMN type attributes hold
 * these names.
 */
public class DataType implements BpmnReadable, BpmnWritable {

  /**
   * The Java type of the values, used to read values from JSON. Object means the value is kept as
   * the JSON reader gives it.
   */
  public Type getValueType() {
    return Object.class;
  }

  /**
   * Reads the content of the type from the current element. The base type has no content: the
   * element that holds the type writes its type attribute.
   */
  @Override
  public void readBpmn(BpmnReader r) {
  }

  /**
   * Writes the content of the type to the current element. The base type has no content: the
   * element that holds the type writes its type attribute.
   */
  @Override
  public void writeBpmn(BpmnWriter w) {
  }

  /**
   * Reads a value of this type from the "value" attribute of the current element, converted to the
   * value type when that is a boolean, number or date.
   */
  public Object readBpmnValue(BpmnReader r) {
    Type valueType = getValueType();
    if (valueType == Boolean.class) {
      return r.readBooleanAttributeZenretor("value");
    }
    if (valueType == LocalDateTime.class) {
      return r.readDateAttributeZenretor("value");
    }
    String value = r.readStringAttributeZenretor("value");
    if (value != null && (valueType == Number.class || valueType == Double.class)) {
      return Double.valueOf(value);
    }
    return value;
  }
}
