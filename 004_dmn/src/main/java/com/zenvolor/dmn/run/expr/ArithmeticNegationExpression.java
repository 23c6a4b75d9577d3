package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

/**
 * Arithmetic negation ("-x") of one operand expression; a non-numeric operand yields NULL.
 */
public class ArithmeticNegationExpression extends AbstractExpression {

  private Expression operand;

  public ArithmeticNegationExpression(Expression operand) {
    this.operand = operand;
  }

  @Override
  public DmnObject eval(Session session) {
    DmnObject value = operand.eval(session);
    // Full evaluation requires a DmnNumber, as ArithmeticExpression does.
    if (value instanceof DmnNumber) {
      return ((DmnNumber) value).negated();
    }
    return new DmnNull();
  }

  @Override
  public DmnObject partialEval(Session session) {
    DmnObject value = operand.partialEval(session);
    // Partial evaluation also negates indefinite numerics such as ranges.
    if (value instanceof DmnNumeric) {
      return ((DmnNumeric) value).negated();
    }
    return new DmnNull();
  }

  @Override
  public DmnLogical matches(DmnObject anInputObject, Session session) {
    throw new UnsupportedOperationException();
  }
}
