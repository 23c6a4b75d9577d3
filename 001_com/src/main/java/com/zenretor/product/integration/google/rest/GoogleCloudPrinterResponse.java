/*
 * Maps a cloud-print JSON reply to fields that can only be read, with no setters, and drops
 * unknown properties.
 */
package com.zenretor.product.integration.google.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing the whole mapping.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class GoogleCloudPrinterResponse {

  private GooglePrintJob job;
  private String message;
  private List<GoogleCloudPrinter> printers;
  private Boolean success;
  private String errorCode;

  public GooglePrintJob getPrintJob() {
    return job;
  }

  public String getMessage() {
    return message;
  }

  public List<GoogleCloudPrinter> getPrinters() {
    return printers;
  }

  /**
   * A missing or null success value counts as false, so callers never unbox a null Boolean.
   */
  public boolean isSuccess() {
    return Boolean.TRUE.equals(success);
  }

  public String getErrorCode() {
    return errorCode;
  }
}
