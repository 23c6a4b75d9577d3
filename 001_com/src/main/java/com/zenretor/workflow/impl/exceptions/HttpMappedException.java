package com.zenretor.workflow.impl.exceptions;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * An unchecked exception that the servlet answers with its HTTP status code and a JSON body
 * <code>{"message":"..."}</code>.
 */
public class HttpMappedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  protected int statusCode;

  public HttpMappedException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public HttpMappedException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getJsonBody() {
    String message = getMessage();
    if (message == null) {
      return "{\"message\":null}";
    }
    return "{\"message\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(message)) + "\"}";
  }

  /** Formats the message with String.format; without arguments the message is taken as it is. */
  protected static String format(String messageFormat, Object... args) {
    return args == null || args.length == 0 ? messageFormat : String.format(messageFormat, args);
  }
}
