/*
 * Holds a string literal with an ignore-case flag and tests inputs for equality with it; the
 * contains, ends-with and starts-with subclasses reuse its helpers with their own test.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.run.Session;

public class StringLiteralExpression extends AbstractSimpleValueExpression {

  private String literal;
  private boolean shouldIgnoreCase;

  public StringLiteralExpression(String aLiteral) {
    this(aLiteral, false);
  }

  public StringLiteralExpression(String aLiteral, boolean shouldIgnoreCase) {
    this.literal = aLiteral;
    this.shouldIgnoreCase = shouldIgnoreCase;
  }

  @Override
  public DmnString eval() {
    // A new DmnString is built on each call, so the ignore-case flag travels with the value into
    // every comparison.
    return new DmnString(literal, shouldIgnoreCase);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " [" + literal + "]";
  }

  protected boolean isAny(DmnObject anObject) {
    return anObject.isAny();
  }

  protected boolean isString(DmnObject anObject) {
    return anObject instanceof DmnString;
  }

  protected DmnString getStringValue(DmnObject anObject) {
    if (!isString(anObject)) {
      // Guards the cast below; every caller in these files checks isString first.
      throw new IllegalStateException();
    }
    return (DmnString) anObject;
  }

  protected String getLiteral() {
    if (shouldIgnoreCase) {
      // Lowercases with the default locale: with the flag set, "AbC" is returned as "abc".
      return literal.toLowerCase();
    }
    return literal;
  }
  
  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // The parent's result is or'd with literal equality; isEqualTo yields a logical whose getValue
    // supplies the boolean.
    return super.matches(anInputObject, session).or(new DmnBoolean(
        isString(anInputObject) && getStringValue(anInputObject).isEqualTo(eval()).getValue()));
  }
}
