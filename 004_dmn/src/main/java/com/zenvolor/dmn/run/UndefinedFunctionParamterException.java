/*
 * Evaluation failure that only passes its message on to EvaluationException.
 */
package com.zenvolor.dmn.run;

public class UndefinedFunctionParamterException extends EvaluationException {

    private static final long serialVersionUID = 6921372899860504845L;

    public UndefinedFunctionParamterException(String msg) {
        super(msg);
    }
}
