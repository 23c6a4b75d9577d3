/*
 * Unary test that holds when the input is any, or is a string ending with the literal.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

public class StringEndsWithExpression extends StringLiteralExpression {

  
  public StringEndsWithExpression(String aLiteral) {
    super(aLiteral);
  }


  public StringEndsWithExpression(String aLiteral, boolean shouldIgnoreCase) {
    super(aLiteral, shouldIgnoreCase);
  }


  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // isString is checked first, so getStringValue never meets a non-string here; the parent's
    // equality test is not consulted.
    return new DmnBoolean(isAny(anInputObject) 
        || (isString(anInputObject) 
            && getStringValue(anInputObject).endsWith(eval())));
  }
}
