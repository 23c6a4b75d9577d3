package com.zenvolor.dmn.run;

/**
 * An evaluation that cannot give a result. Unchecked, so the evaluation code need not declare it.
 */
public class EvaluationException extends RuntimeException {

  private static final long serialVersionUID = 2650349117395861642L;

  /**
   * For subclasses that build their message themselves.
   */
  protected EvaluationException() {
  }

  public EvaluationException(String msg) {
    super(msg);
  }

  public EvaluationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
