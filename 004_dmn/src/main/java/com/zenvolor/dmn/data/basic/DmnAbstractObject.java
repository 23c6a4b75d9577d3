package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.data.variable.DmnVariableDefaultObject;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.Collections;
import java.util.List;

/**
 * Defaults for a definite, non-null value. Two objects of the same class are equal here;
 * subclasses with a value compare it in their own equals.
 */
public abstract class DmnAbstractObject implements DmnObject {

  /**
   * Set when the value is bound to a typed input or slot; not part of the JSON form.
   */
  @JsonIgnore
  private DmnType dmnType;

  @Override
  public boolean isNull() {
    return false;
  }

  @Override
  public boolean isAny() {
    return false;
  }

  @Override
  public boolean isIndefinite() {
    return false;
  }

  @Override
  public boolean isDefinite() {
    return !isIndefinite();
  }

  @Override
  public boolean containsNull() {
    return isNull();
  }

  /**
   * A wildcard matches every input; any other value matches an input equal to it.
   */
  @Override
  public DmnLogical matches(DmnObject anInputObject) {
    if (isAny()) {
      return DmnBoolean.TRUE;
    }
    return isEqualTo(anInputObject);
  }

  @Override
  public DmnLogical isMatchedBy(Expression expression, Session session) {
    return expression.matches(this, session);
  }

  /**
   * A definite value compared with an indefinite one (range, wildcard, variable object) is equal
   * to those of its possible values that match it, so the other side decides. Null equals only
   * null.
   */
  @Override
  public DmnLogical isEqualTo(DmnObject other) {
    if (isDefinite() && other.isIndefinite()) {
      return other.matches(this);
    }
    if (isNull() || other.isNull()) {
      return new DmnBoolean(isNull() && other.isNull());
    }
    return new DmnBoolean(equals(other));
  }

  @Override
  public DmnObject replaceNullValuesWithNullObjects() {
    return isNull() ? new DmnNull() : this;
  }

  @Override
  public DmnVariableObject asVariableObject() {
    return new DmnVariableDefaultObject(this);
  }

  @Override
  public List<DmnObject> asEntireEvaluationResult() {
    return Collections.singletonList(this);
  }

  @Override
  public DmnType getDmnType() {
    return dmnType;
  }

  @Override
  public void setDmnType(DmnType type) {
    this.dmnType = type;
  }

  public boolean hasTypeSet() {
    return dmnType != null;
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && getClass() == obj.getClass();
  }

  @Override
  public String toString() {
    return String.valueOf(asDmnString().getValue());
  }
}
