/*
 * Tests one input value against a comparison operator and a right-hand expression. matches passes
 * immediately when the input reports isAny; otherwise it evaluates the right operand in the
 * session and hands both values to the operator. Operators carry no state, and their equality and
 * hashing depend only on their concrete class, so whole expressions compare by operator kind and
 * operand. Relational operators need both sides to be DmnComparable and return a DmnNull
 * otherwise.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

public class UnaryComparisonExpression extends AbstractExpression implements SimplePositiveUnaryTestExpression {

  protected ComparisonOperator operator;
  protected Expression rightOperand;

  /**
   * Leaves both fields null, which is why equals and hashCode check each field for null.
   */
  protected UnaryComparisonExpression() {

  }

  public UnaryComparisonExpression(ComparisonOperator operator,
      Expression rhsExpr) {
    this.operator = operator;
    this.rightOperand = rhsExpr;
  }

  /**
   * Omits any input test value when evaluating, this method should actually not
   * be used for this class.
   */
  @Override
  public DmnObject eval(Session session) {
    throw new UnsupportedOperationException();
  }

  /**
   * The input is the left-hand side and the evaluated right operand is the right-hand side, so a
   * test built as lt(5) asks whether input < 5.
   */
  @Override
  public DmnLogical matches(DmnObject anInputObject, Session session) {
    DmnObject lhsObject = anInputObject;
    // Passing here skips evaluating the right operand entirely, so the session is not used for
    // this call.
    if (lhsObject.isAny()) {
      return DmnBoolean.TRUE;
    }
    // The right operand is evaluated again on each call; nothing is cached between inputs.
    DmnObject rhsObject = rightOperand.eval(session);
    return operator.eval(lhsObject, rhsObject);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((rightOperand == null) ? 0 : rightOperand.hashCode());
    // The operator's hash is its class hash, so two expressions with equal operands and the same
    // operator kind hash alike.
    result = prime * result + ((operator == null) ? 0 : operator.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    UnaryComparisonExpression other = (UnaryComparisonExpression) obj;
    if (rightOperand == null) {
      if (other.rightOperand != null)
        return false;
    } else if (!rightOperand.equals(other.rightOperand))
      return false;
    if (operator == null) {
      if (other.operator != null)
        return false;
    } else if (!operator.equals(other.operator))
      return false;
    return true;
  }

  /**
   * Shared operator instances; because equality is by class, EQ equals any new Eq().
   */
  public static ComparisonOperator EQ = new Eq();
  public static ComparisonOperator NEQ = new NEq();
  public static ComparisonOperator LT = new Lt();
  public static ComparisonOperator LTE = new LtE();
  public static ComparisonOperator GT = new Gt();
  public static ComparisonOperator GTE = new GtE();
  
  /**
   * Each factory builds a fresh operator, which still equals the matching shared constant.
   */
  public static UnaryComparisonExpression lt(EndpointExpression expr) {
    return new UnaryComparisonExpression(new Lt(), expr);
  }
  
  public static UnaryComparisonExpression lte(EndpointExpression expr) {
    return new UnaryComparisonExpression(new LtE(), expr);
  }
  
  public static UnaryComparisonExpression gt(EndpointExpression expr) {
    return new UnaryComparisonExpression(new Gt(), expr);
  }
  
  public static UnaryComparisonExpression gte(EndpointExpression expr) {
    return new UnaryComparisonExpression(new GtE(), expr);
  }

  protected static abstract class AbstractOperator implements ComparisonOperator {

    @Override
    public int hashCode() {
      // Hashing the class keeps hashCode consistent with equals, which compares only classes.
      return getClass().hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      return true;
    }
  }
  
  protected static class Eq extends AbstractOperator {

    public DmnLogical eval(DmnObject lhs, DmnObject rhs) {
      // The result is always wrapped in a DmnBoolean, so equality never yields DmnNull, unlike the
      // relational operators.
      return new DmnBoolean(lhs.equals(rhs));
    }
  }

  protected static class NEq extends AbstractOperator {

    public DmnLogical eval(DmnObject lhs, DmnObject rhs) {
      return new DmnBoolean(!lhs.equals(rhs));
    }
  }

  protected static abstract class RelationOperator extends AbstractOperator {

    public DmnLogical eval(DmnObject lhsObject, DmnObject rhsObject) {
      if (!(lhsObject instanceof DmnComparable)
          || !(rhsObject instanceof DmnComparable)) {
        // A non-comparable side gives DmnNull rather than false; for example, if the right operand
        // evaluates to a non-comparable value, Lt returns DmnNull.
        return new DmnNull();
      }
      DmnComparable lhs = (DmnComparable) lhsObject;
      DmnComparable rhs = (DmnComparable) rhsObject;
      return compare(lhs, rhs);
    }

    /**
     * Subclasses receive both operands already checked and cast to DmnComparable.
     */
    abstract DmnLogical compare(DmnComparable lhs, DmnComparable rhs);
  }

  protected static class Lt extends RelationOperator {

    DmnLogical compare(DmnComparable lhs, DmnComparable rhs) {
      // The result comes straight from the comparable, unchanged.
      return lhs.isLessThan(rhs);
    }
  }

  protected static class LtE extends RelationOperator {

    DmnLogical compare(DmnComparable lhs,
        DmnComparable rhs) {
      return lhs.isLessThanOrEqualTo(rhs);
    }
  }

  protected static class Gt extends RelationOperator {

    DmnLogical compare(DmnComparable lhs, DmnComparable rhs) {
      return lhs.isGreaterThan(rhs);
    }
  }

  protected static class GtE extends RelationOperator {

    DmnLogical compare(DmnComparable lhs,
        DmnComparable rhs) {
      return lhs.isGreaterThanOrEqualTo(rhs);
    }
  }

}
