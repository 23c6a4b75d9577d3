/*
 * Unary test that holds when the input is any, or is a string starting with the literal.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class StringStartsWithExpression extends StringLiteralExpression {

  public StringStartsWithExpression(String aLiteral) {
    super(aLiteral);
  }

  public StringStartsWithExpression(String aLiteral, boolean shouldIgnoreCase) {
    super(aLiteral, shouldIgnoreCase);
  }

  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // The or short-circuits: an any input matches without evaluating the literal, and a non-string
    // input yields false.
    return new DmnBoolean(isAny(anInputObject) 
    || (isString(anInputObject) && getStringValue(anInputObject).startsWith(eval())));
  }
}
