package com.zenvolor.dmn.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnCompositeImpl;
import com.zenvolor.dmn.data.basic.DmnEnumeration;
import com.zenvolor.dmn.data.basic.DmnHierarchy;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.calendric.DmnCalendricInfinity;
import com.zenvolor.dmn.data.calendric.DmnCalendricRange;
import com.zenvolor.dmn.data.calendric.DmnDate;
import com.zenvolor.dmn.data.calendric.DmnDateTime;
import com.zenvolor.dmn.data.calendric.DmnTime;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.data.wildcards.DmnAnyObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.List;

/**
 * A DMN value. It is read and written as JSON with a "type" property naming its class; each type
 * name belongs to one class. Variable objects are written as "list" and read back as a DmnList.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = DmnString.class, name = "string"),
  @JsonSubTypes.Type(value = DmnNumber.class, name = "number"),
  @JsonSubTypes.Type(value = DmnNumericRange.class, name = "numericRange"),
  @JsonSubTypes.Type(value = DmnNumericInfinity.class, name = "numericInfinity"),
  @JsonSubTypes.Type(value = DmnDate.class, name = "date"),
  @JsonSubTypes.Type(value = DmnTime.class, name = "time"),
  @JsonSubTypes.Type(value = DmnDateTime.class, name = "datetime"),
  @JsonSubTypes.Type(value = DmnCalendricRange.class, name = "calendricRange"),
  @JsonSubTypes.Type(value = DmnCalendricInfinity.class, name = "calendricInfinity"),
  @JsonSubTypes.Type(value = DmnHierarchy.class, name = "hierarchy"),
  @JsonSubTypes.Type(value = DmnList.class, name = "list"),
  @JsonSubTypes.Type(value = DmnCompositeImpl.class, name = "complex"),
  @JsonSubTypes.Type(value = DmnAnyObject.class, name = "any"),
  @JsonSubTypes.Type(value = DmnBoolean.class, name = "boolean"),
  @JsonSubTypes.Type(value = DmnEnumeration.class, name = "enumeration"),
  @JsonSubTypes.Type(value = DmnNull.class, name = "null")})
public interface DmnObject {

  /**
   * True for the null value and for objects whose value is null.
   */
  boolean isNull();

  /**
   * True for wildcards, which stand for any value of their type.
   */
  boolean isAny();

  /**
   * True if the object stands for one of several possible values (wildcards, ranges, variable
   * objects), as partial evaluation produces.
   */
  boolean isIndefinite();

  boolean isDefinite();

  /**
   * True if the object is null or holds a null somewhere inside.
   */
  boolean containsNull();

  /**
   * Tests this value, taken as the test of a rule, against an input value.
   */
  DmnLogical matches(DmnObject anInputObject);

  /**
   * Tests the expression against this value as the input.
   */
  DmnLogical isMatchedBy(Expression expression, Session session);

  DmnLogical isEqualTo(DmnObject other);

  /**
   * A copy in which every null value (null field, null element) is a {@link DmnNull}.
   */
  DmnObject replaceNullValuesWithNullObjects();

  DmnString asDmnString();

  DmnVariableObject asVariableObject();

  /**
   * The values this object gives as the result of an evaluation: the elements of a collection,
   * the possible values of a variable object, otherwise the object itself.
   */
  List<DmnObject> asEntireEvaluationResult();

  DmnType getDmnType();

  void setDmnType(DmnType type);
}
