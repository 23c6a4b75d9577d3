/*
 * Unchecked exception that adds no message or fields of its own.
 */
package com.zenretor.product.dmn.exceptions;

public class NoEnumValueForChoiceException extends RuntimeException {

  private static final long serialVersionUID = 4422086001744749467L;

}
