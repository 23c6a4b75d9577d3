/*
 * Signals an HTTP 413 answer for an upload that exceeds a size limit.
 */
package com.zenretor.workflow.impl.exceptions;

/** HTTP 413 Upload too big. */
public class UploadTooBigException extends HttpMappedException {

  private static final long serialVersionUID = 1L;

  public UploadTooBigException(String message) {
    super(413, message);
  }
}
