package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.List;

/**
 * A call to a function that returns a logical, has to start with the 'match' 
 * input test attribute identifier and returns the logical semantics of 
 * {@link DmnObject.matches()}
 *
 */
public class UnaryTestFunctionCallExpression extends AbstractFunctionCallExpression implements SimplePositiveUnaryTestExpression {

  public UnaryTestFunctionCallExpression(String functionId, Expression... parameterExpressions) {
    super(functionId, parameterExpressions);
  }

  public UnaryTestFunctionCallExpression(String functionId, List<Expression> parameterExpressions) {
    super(functionId, parameterExpressions);
  }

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
    List<DmnObject> parameterValues = evalParameterExpressions(session);
    // The input goes first so the function receives it ahead of the written arguments, e.g. f(a,
    // b) is called with input, a, b.
    parameterValues.add(0, anInputObject);
    DmnObject result = invokeFormulaeFunction(parameterValues);
    // A non-logical result cannot serve as a match outcome.
    if (!(result instanceof DmnLogical)) {
      throw new IllegalStateException();
    }
    return (DmnLogical) result;
  }
}
