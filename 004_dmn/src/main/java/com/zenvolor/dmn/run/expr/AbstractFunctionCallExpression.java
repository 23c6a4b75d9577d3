/*
 * Base for expressions that call a static method of Formulae chosen by functionId. Subclasses turn
 * the parameter expressions into DmnObjects through full or partial evaluation, then hand them to
 * invokeFormulaeFunction. That method screens null, null-containing and indefinite arguments
 * against what Formulae reports the function can handle, finds the method by name or by argument
 * classes, and invokes it reflectively. Rejected arguments become DmnNull, lookup failures
 * EvaluationException, other invocation failures IllegalStateException. The eval, partialEval and
 * matches shown here only throw UnsupportedOperationException, so a subclass that does not
 * override them cannot be evaluated.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.EvaluationException;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Formulae;
import com.zenvolor.dmn.run.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractFunctionCallExpression extends AbstractExpression {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFunctionCallExpression.class);

    /**
     * Logs at info level only, formatting the subclass's simple name, functionId and the given
     * message; the string is not built when info is disabled.
     */
    protected void logInfo(String msg) {
        if (logger.isInfoEnabled()) {
            String className = this.getClass().getSimpleName();
            logger.info(String.format("Evaluation constraints violated in %1s: %2s. %3s", className, this.functionId, msg));
        }
    }

    /**
     * Name of the Formulae method to call, also the key for every capability check below.
     */
    protected String functionId;

    /**
     * Argument expressions in call order; they are evaluated again on each call.
     */
    private List<Expression> parameterExpressions;

    /**
     * Constructs a new AbstractFunctionCallExpression for a function call.
     * 
     * @param functionId a String identifying the function implementing the evaluation semantics for this call
     * @param parameterExpressions the nested expressions that provide the arguments of the call
     */
    public AbstractFunctionCallExpression(String functionId, Expression... parameterExpressions) {
        // Wraps the varargs array as a fixed-size list backed by that array.
        this(functionId, Arrays.asList(parameterExpressions));
    }

    /**
     * Constructs a new AbstractFunctionCallExpression for a function call.
     * 
     * @param functionId a String identifying the function implementing the evaluation semantics for this call
     * @param parameterExpressions the nested expressions that provide the arguments of the call
     */
    public AbstractFunctionCallExpression(String functionId, List<Expression> parameterExpressions) {
        this.functionId = functionId;
        // Keeps a reference to the caller's list, so later changes to that list change which
        // arguments are evaluated.
        this.parameterExpressions = parameterExpressions;
    }

    @Override
    public DmnObject eval(Session session) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DmnObject partialEval(Session session) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DmnLogical matches(DmnObject anInputObject, Session session) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each capability check asks Formulae about functionId on every call; nothing is cached here.
     */
    protected final boolean canFunctionHandlePartialEval() {
        return Formulae.canFunctionHandlePartialEval(functionId);
    }

    protected final boolean canFunctionHandleNullArgs() {
        return Formulae.canFunctionHandleNullArgs(functionId);
    }

    protected final boolean canFunctionHandleArgsContainingNull() {
        return Formulae.canFunctionHandleArgsContainingNull(functionId);
    }

    protected final List<DmnObject> evalParameterExpressions(Session session) {
        List<DmnObject> parameterValues = new ArrayList<DmnObject>();
        for (Expression parameterExpr : parameterExpressions) {
            // Arguments are evaluated in order; an exception from one stops the remaining ones.
            DmnObject dmnValue = parameterExpr.eval(session);
            parameterValues.add(dmnValue);
        }
        return parameterValues;
    }

    protected final List<DmnObject> partialEvalParameterExpressions(Session session) {
        if (!canFunctionHandlePartialEval()) {
            // in case of formulae that do not support partial
            // evaluation, always return w/ full evaluation
            return evalParameterExpressions(session);
        }

        // Otherwise each argument goes through partialEval, in the same order as full evaluation.
        List<DmnObject> parameterValues = new ArrayList<DmnObject>();
        for (Expression parameterExpr : parameterExpressions) {
            DmnObject dmnValue = parameterExpr.partialEval(session);
            parameterValues.add(dmnValue);
        }
        return parameterValues;
    }

    protected DmnObject invokeFormulaeFunction(List<DmnObject> parameterValues) {

        // pre-condition: if the value is NULL that cannot be handled then the result must be NULL.
        for (DmnObject dmnValue : parameterValues) {
            // Checks run per argument in order and the first failing one returns DmnNull without
            // invoking anything; e.g. for arguments (5, null) a function that cannot take null
            // args yields DmnNull. Each element must be a DmnObject, since isNull is called on it.
            if (dmnValue.isNull() && !canFunctionHandleNullArgs()) {
                return new DmnNull();
            } else if (dmnValue.containsNull() && !canFunctionHandleArgsContainingNull()) {
                return new DmnNull();
            } else if (dmnValue.isIndefinite() && !canFunctionHandlePartialEval()) {
                return new DmnNull();
            }
        }

        // Runtime classes of the arguments drive the lookup when several Formulae methods share
        // the name.
        List<Class<?>> parameterTypes = new ArrayList<Class<?>>();
        for (DmnObject dmnValue : parameterValues) {
            parameterTypes.add(dmnValue.getClass());
        }

        Object[] paramValuesArray = new Object[parameterValues.size()];
        paramValuesArray = parameterValues.toArray(paramValuesArray);

        // The method is looked up anew on every invocation.
        Method methodToInvoke = findFormulaeFunction(parameterTypes);

        try {
            // Passing null as first parameter to call a static function
            Object nullInstance = null;
            // The static method's return value is cast to DmnObject.
            Object formulaeResult = methodToInvoke.invoke(nullInstance, paramValuesArray);
            return (DmnObject) formulaeResult;
        } catch (SecurityException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the Formulae method; only an
            // IllegalArgumentException from there is turned into a value.
            if (e.getTargetException() instanceof IllegalArgumentException) {
                // the function rejected its arguments, which yields NULL
                return new DmnNull();
            }
            // there was another exception.
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // Method.invoke throws this itself when count or types of the arguments do not fit,
            // for example when the single method found by name takes a different number of
            // parameters; that also yields DmnNull.
            return new DmnNull();
        }

    }

    /**
     * Resolves the Formulae method: a single public method with that name is returned without
     * comparing arguments, otherwise getMethod looks for an exact match of the argument classes.
     * E.g. two overloads and arguments of classes (DmnNumber, X) where X implements List are
     * looked up as (DmnNumber.class, List.class).
     */
    private Method findFormulaeFunction(List<Class<?>> parameterTypes) {

        List<Method> matchingMethods = findMethodsThatMatchName();

        // With exactly one candidate the types are not compared; a mismatch then shows up at
        // invoke time.
        if (matchingMethods.size() == 1) {
            return matchingMethods.get(0);
        }

        Class<?>[] paramTypesArray = new Class<?>[parameterTypes.size()];
        paramTypesArray = parameterTypes.toArray(paramTypesArray);
        // getMethod needs exact declared types, so list-valued arguments are mapped to List to
        // reach methods declared with a List parameter.
        for (int i = 0; i < paramTypesArray.length; i++) {
            Class<?> type = paramTypesArray[i];
            if (List.class.isAssignableFrom(type)) {
                paramTypesArray[i] = List.class;
            }
        }

        try {
            // No match, including no method of that name at all, ends in NoSuchMethodException.
            Method methodToInvoke = Formulae.class.getMethod(functionId, paramTypesArray);
            return methodToInvoke;
        } catch (SecurityException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new EvaluationException("the provided list of arguments does not match with the implementation of the function: " + functionId, e);
        } catch (NoSuchMethodException e) {
            // The message names only the function, though the cause can also be argument classes
            // that fit no overload.
            throw new EvaluationException("could not find a formula / function with the name: " + functionId);
        }
    }

    /**
     * Collects every public Formulae method, inherited ones included, whose name equals
     * functionId; overloads give more than one entry.
     */
    private List<Method> findMethodsThatMatchName() {
        List<Method> result = new ArrayList<Method>();

        for (Method method : Formulae.class.getMethods()) {
            if (method.getName().equals(functionId)) {
                result.add(method);
            }
        }
        return result;
    }

}
