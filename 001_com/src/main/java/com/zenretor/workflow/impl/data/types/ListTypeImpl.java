/*
 * Describes lists whose elements share one element type, and reaches into them by field name. A
 * field made only of digits selects one element. Any other field is asked of each element through
 * the element type, and the answers are gathered into a new list typed by the first field type
 * that comes back. Parse-time lookup (parseDereference) mirrors run-time lookup (dereference) on
 * types alone. Text output joins the element texts.
 */
package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists of values of one element type. A numeric field is an index into the list ("0" is the first
 * element); any other field is taken from every element, giving the list of their field values.
 */
public class ListTypeImpl extends AbstractDataType<ListType> {

  /** Null when the element type is not known. */
  public DataTypeImpl<?> elementType;

  public ListTypeImpl(DataTypeImpl<?> elementType) {
    // The API type is built from the element's API type, or from null when the element type is
    // unknown.
    super(new ListType(elementType != null ? elementType.getDataType() : null));
    this.elementType = elementType;
  }

  @Override
  public DataType serialize() {
    return new ListType(elementType != null ? elementType.serialize() : null);
  }

  @Override
  public String validateInternalValue(Object value) {
    if (value == null) {
      return null;
    }
    if (!(value instanceof Collection)) {
      return "Expected a list but got " + value.getClass().getSimpleName();
    }
    if (elementType != null) {
      int index = 0;
      for (Object element : (Collection<?>) value) {
        // Null elements are not validated. The index in the message counts every element, nulls
        // included, so the second element of [null, "x"] is reported as "Element 1".
        String error = element != null ? elementType.validateInternalValue(element) : null;
        if (error != null) {
          return "Element " + index + ": " + error;
        }
        index++;
      }
    }
    return null;
  }

  @Override
  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    // Only List values can be indexed or searched. Another Collection, such as a Set, gives null
    // here even though it passes validation.
    if (!(value instanceof List) || fieldName == null) {
      return null;
    }
    List<?> list = (List<?>) value;
    if (isIndex(fieldName)) {
      // isIndex allows at most nine digits, so the largest index is 999999999, which fits in an
      // int and cannot overflow here.
      int index = Integer.parseInt(fieldName);
      // An index past the end gives a typed value holding null rather than throwing. For a list of
      // 3, "3" gives null.
      return new TypedValueImpl(elementType, index < list.size() ? list.get(index) : null);
    }
    if (elementType == null) {
      return null;
    }
    List<Object> fieldValues = new ArrayList<>();
    DataTypeImpl<?> fieldType = null;
    for (Object element : list) {
      // Elements for which the element type gives null, or a null value, are left out. So three
      // beans where one lacks the field give a list of two.
      TypedValueImpl fieldValue = element != null ? elementType.dereference(element, fieldName, workflowInstance) : null;
      if (fieldValue != null && fieldValue.value != null) {
        fieldValues.add(fieldValue.value);
        // The first non-null field type is taken as the type for the whole result; later types are
        // not compared with it.
        if (fieldType == null) {
          fieldType = fieldValue.type;
        }
      }
    }
    // An empty result still comes back as an empty list, with an unknown element type.
    return new TypedValueImpl(new ListTypeImpl(fieldType), fieldValues);
  }

  @Override
  public DataTypeImpl parseDereference(String fieldName, WorkflowParser parser) {
    if (fieldName == null || elementType == null) {
      return null;
    }
    if (isIndex(fieldName)) {
      return elementType;
    }
    // For a field that is not an index, the result is a list of the element's field type, or null
    // when the element type does not know the field.
    DataTypeImpl<?> fieldType = elementType.parseDereference(fieldName, parser);
    return fieldType != null ? new ListTypeImpl(fieldType) : null;
  }

  @Override
  public String getFieldLabel(String fieldName) {
    if (elementType != null && !isIndex(fieldName)) {
      return elementType.getFieldLabel(fieldName);
    }
    return super.getFieldLabel(fieldName);
  }

  /** The elements as text, separated by commas; null elements are left out. */
  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (!(value instanceof Collection)) {
      return super.convertInternalToText(value, hints);
    }
    List<String> texts = new ArrayList<>();
    for (Object element : (Collection<?>) value) {
      String text = element == null ? null
        : elementType != null ? elementType.convertInternalToText(element, hints)
        : element.toString();
      if (text != null) {
        texts.add(text);
      }
    }
    // Joins with ", ". ["a", null, "b"] gives "a, b", and an empty collection gives "".
    return String.join(", ", texts);
  }

  @Override
  public boolean isStatic() {
    // Static unless the element type is an AbstractDataType that is not static. An unknown (null)
    // element type counts as static.
    return !(elementType instanceof AbstractDataType) || ((AbstractDataType<?>) elementType).isStatic();
  }

  static boolean isIndex(String fieldName) {
    // The length limit keeps parseInt in int range. "" and "-1" are not indexes.
    return fieldName != null && !fieldName.isEmpty() && fieldName.chars().allMatch(Character::isDigit) && fieldName.length() < 10;
  }
}
