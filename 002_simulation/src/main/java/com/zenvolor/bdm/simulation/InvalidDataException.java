package com.zenvolor.bdm.simulation;

/**
 * Thrown when the model holds something the simulation cannot translate, e.g. a hit policy the
 * engine does not support.
 */
public class InvalidDataException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidDataException(String message) {
    super(message);
  }
}
