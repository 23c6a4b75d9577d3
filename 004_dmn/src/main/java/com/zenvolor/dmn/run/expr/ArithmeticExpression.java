/*
 * Applies one of four binary operators to the numeric results of two operand expressions. Both
 * operands are evaluated, left first; when both pass the numeric check the chosen Operator
 * computes the result, otherwise the expression yields DmnNull. The operators are shared static
 * instances, each delegating to the matching method of DmnNumeric.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

public class ArithmeticExpression extends AbstractExpression {

    private Operator operator;
    private Expression leftOperand;
    private Expression rightOperand;

    public ArithmeticExpression(Operator operator, Expression leftOperand, Expression rightOperand) {
        this.operator = operator;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    @Override
    public DmnObject eval(Session session) {
        // Both sides are evaluated before the type check, so an exception from the right operand
        // surfaces even when the left is not numeric.
        DmnObject lhs = leftOperand.eval(session);
        DmnObject rhs = rightOperand.eval(session);

        // Full evaluation requires DmnNumber on both sides; e.g. a number plus a string yields
        // DmnNull instead of an exception.
        if (lhs instanceof DmnNumber && rhs instanceof DmnNumber) {
            DmnNumeric lhsNumber = (DmnNumeric) lhs;
            DmnNumeric rhsNumber = (DmnNumeric) rhs;

            return operator.eval(lhsNumber, rhsNumber);
        }
        return new DmnNull();
    }

    @Override
    public DmnObject partialEval(Session session) {
        DmnObject lhs = leftOperand.partialEval(session);
        DmnObject rhs = rightOperand.partialEval(session);

        // Partial evaluation checks DmnNumeric rather than DmnNumber, so it admits any DmnNumeric
        // operands.
        if (lhs instanceof DmnNumeric && rhs instanceof DmnNumeric) {
            DmnNumeric lhsNumber = (DmnNumeric) lhs;
            DmnNumeric rhsNumber = (DmnNumeric) rhs;

            return operator.eval(lhsNumber, rhsNumber);
        }
        return new DmnNull();
    }

    @Override
    public DmnLogical matches(DmnObject anInputObject, Session session) {
        throw new UnsupportedOperationException();
    }

    /**
     * Binary operation on two numerics; the result type is whatever the DmnNumeric method returns.
     */
    public interface Operator {

        DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs);

    }

    /**
     * Each operator holds no state, so one instance serves every expression.
     */
    public static Operator ADD = new Add();

    public static Operator SUBTRACT = new Subtract();

    public static Operator MULTIPLY = new Multiply();

    public static Operator DIVIDE = new Divide();

    private static abstract class AbstractOperator implements Operator {

        public abstract DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs);

    };

    /**
     * Private constructors mean the four static fields hold the only instances created in this
     * class.
     */
    private static class Add extends AbstractOperator {

        private Add() {
        }

        @Override
        public DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs) {
            return lhs.add(rhs);
        }

    };

    private static class Subtract extends AbstractOperator {

        private Subtract() {
        }

        @Override
        public DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs) {
            return lhs.subtract(rhs);
        }

    };

    private static class Multiply extends AbstractOperator {

        private Multiply() {
        }

        @Override
        public DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs) {
            return lhs.multiply(rhs);
        }

    };

    private static class Divide extends AbstractOperator {

        private Divide() {
        }

        @Override
        public DmnNumeric eval(DmnNumeric lhs, DmnNumeric rhs) {
            // Quotient rules, a zero divisor included, are left to DmnNumeric.divideBy; nothing
            // here checks the right operand.
            return lhs.divideBy(rhs);
        }

    };
}
