/*
 * Evaluation failure built from a DmnNull; getMessage returns a fixed sentence and appends the
 * parameter name when that null value carries an IdAndName.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnNull;

public class NullValueException extends EvaluationException {

    private static final long serialVersionUID = 8460362356915845545L;

    private DmnNull nullValue;

    public NullValueException(DmnNull nullValue) {
        this.nullValue = nullValue;
    }

    @Override
    public String getMessage() {
        String msg = "Required value for parameter is missing.";
        // A DmnNull without IdAndName leaves the message as the base sentence alone.
        if (nullValue.getIdAndName() != null) {
            msg += " Parameter name: ";
            msg += nullValue.getIdAndName().getName();
        }
        return msg;
    }

}
