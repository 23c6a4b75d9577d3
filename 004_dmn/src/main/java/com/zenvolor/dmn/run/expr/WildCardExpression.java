package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

/**
 * A unary test expression matching any value.
 *
 */
public class WildCardExpression extends AbstractExpression implements SimpleUnaryTestExpression {

  /**
   * Omits any input test value when evaluating, this method should actually not
   * be used for this class.
   */
  @Override
  public DmnObject eval(Session session) {
    throw new UnsupportedOperationException();
  }


  @Override
  public DmnLogical matches(DmnObject anInputObject, Session session) {
    // Matches every input, null included, without using the session.
    return DmnBoolean.TRUE;
  }

  @Override
  public boolean canHandleNull() {
    return true;
  }
}
