/*
 * An unchecked exception that carries only a message.
 */
package com.zenvolor.dmn.run;

public class IllegalDateTimeValueException extends RuntimeException {

    private static final long serialVersionUID = -6193652801442919188L;

    public IllegalDateTimeValueException(String msg) {
        super(msg);
    }

}
