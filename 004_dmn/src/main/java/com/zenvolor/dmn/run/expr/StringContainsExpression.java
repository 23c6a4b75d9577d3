/*
 * Unary test that holds when the input is any, or is a string whose text contains the literal.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class StringContainsExpression extends StringLiteralExpression {

  public StringContainsExpression(String aLiteral) {
    super(aLiteral);
  }

  public StringContainsExpression(String aLiteral, boolean shouldIgnoreCase) {
    super(aLiteral, shouldIgnoreCase);
  }

  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // Replaces the parent's equality test rather than extending it; the literal goes in as a
    // DmnString carrying the ignore-case flag.
    return new DmnBoolean(isAny(anInputObject) 
        || (isString(anInputObject) && getStringValue(anInputObject).contains(eval())));
  }

}
