/*
 * Data type for email addresses kept as String values, so readBpmnValue returns the value
 * attribute text unconverted.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

/**
 * Email addresses as text.
 */
@TypeName("emailAddress")
public class EmailAddressType extends DataType {

  public static final EmailAddressType INSTANCE = new EmailAddressType();

  @Override
  public Type getValueType() {
    return String.class;
  }
}
