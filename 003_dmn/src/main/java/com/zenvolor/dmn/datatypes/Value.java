package com.zenvolor.dmn.datatypes;

import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.Objects;

/**
 * One parameter of a clause function: either a literal (a number, a date, an enum item, ...) or a
 * reference to an item definition whose value is only known at evaluation time.
 */
public class Value<T> {

  private final T literal;
  private final DmnItemDefinition reference;

  public Value(T literal) {
    this.literal = literal;
    this.reference = null;
  }

  public Value(DmnItemDefinition reference) {
    this.literal = null;
    this.reference = reference;
  }

  public boolean isLiteral() {
    return reference == null;
  }

  public T getLiteral() {
    return literal;
  }

  /**
   * @return the referenced item definition, null for a literal
   */
  public DmnItemDefinition getReference() {
    return reference;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Value<?> other = (Value<?>) o;
    return Objects.equals(literal, other.literal) && Objects.equals(reference, other.reference);
  }

  @Override
  public int hashCode() {
    return Objects.hash(literal, reference);
  }
}
