package com.zenretor.workflow.impl.data;

import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

/**
 * Runtime side of a data type: checks values, follows fields of structured values and turns values
 * into text.
 */
public interface DataTypeImpl<T extends DataType> {

  /** The API data type this runtime type was created for. */
  T getDataType();

  /** The API data type to store or send along with a value of this type. */
  DataType serialize();

  /** Returns an error message, or null when the value is acceptable for this type. */
  String validateInternalValue(Object value);

  /**
   * The value of the field of a value of this type, or null when the type has no such field.
   * The workflow instance may be null.
   */
  TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance);

  /** The type of the field, or null when this type has no such field. */
  DataTypeImpl parseDereference(String fieldName, WorkflowParser parser);

  /** A readable name for the field. */
  String getFieldLabel(String fieldName);

  /** The value as text, shaped by the hints of the text template it goes into. */
  String convertInternalToText(Object value, Hints hints);
}
