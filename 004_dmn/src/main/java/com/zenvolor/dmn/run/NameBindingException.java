/*
 * Evaluation failure that wraps an IdAndName; both getters read from it, so a null IdAndName makes
 * either getter throw NullPointerException.
 */
package com.zenvolor.dmn.run;

public class NameBindingException extends EvaluationException {

    private static final long serialVersionUID = -6193652801442919188L;

    private IdAndName idAndName;

    public NameBindingException(IdAndName idAndName) {
        this.idAndName = idAndName;
    }

    public String getNameOfUnboundInput() {
        return idAndName.getName();
    }

    public String getIdOfUnboundInput() {
        return idAndName.getElementId();
    }

}
