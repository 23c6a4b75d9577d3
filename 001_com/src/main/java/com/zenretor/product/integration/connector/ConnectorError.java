/*
 * Records a failed connector operation as an error message plus a text dump of the request that
 * caused it. The constructors render the request's method, URI, headers and JSON body into one
 * string. Neither constructor fills time; callers set it through time or setTime.
 */
package com.zenretor.product.integration.connector;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class ConnectorError {

  protected LocalDateTime time;
  protected String request;
  protected String errorMessage;

  public ConnectorError() {
  }

  public ConnectorError(OperationRequest request, String errorMessage) {
    this.errorMessage = errorMessage;
    StringBuilder requestTxt = new StringBuilder();
    requestTxt.append(request.getMethod());
    requestTxt.append(" ");
    requestTxt.append(request.getUri());
    Map<String, String> headers = request.getHeaders();
    if (headers != null) {
      for (String headerName : headers.keySet()) {
        requestTxt.append("\n");
        requestTxt.append(headerName);
        requestTxt.append(": ");
        requestTxt.append(headers.get(headerName));
      }
    }
    if (request.getBodyJsonString() != null) {
      requestTxt.append("\n");
      requestTxt.append(request.getBodyJsonString());
    }
    this.request = requestTxt.toString();
  }

  public ConnectorError(OperationRequest request, Exception exception) {
    this(request, extractMessage(request, exception));
  }

  /**
   * An UnknownHostException becomes 'Unknown host: ' plus the host parsed from the request URI, or
   * 'Bad URL: ' plus the URI if it does not parse. Any other exception contributes its own
   * message, which may be null.
   */
  private static String extractMessage(OperationRequest request, Exception exception) {
    if (exception instanceof UnknownHostException) {
      String url = request.getUri();
      try {
        String host = new URL(url).getHost();
        return "Unknown host: " + host;
      } catch (MalformedURLException e) {
        return "Bad URL: " + url;
      }
    }
    return exception.getMessage();
  }

  public LocalDateTime getTime() {
    return time;
  }

  public void setTime(LocalDateTime time) {
    this.time = time;
  }

  public ConnectorError time(LocalDateTime time) {
    this.time = time;
    return this;
  }

  public String getRequest() {
    return request;
  }

  public void setRequest(String request) {
    this.request = request;
  }

  public ConnectorError request(String request) {
    this.request = request;
    return this;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public ConnectorError errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }
}
