/*
 * Builds, sends and records one HTTP call made for a Connector. The constructor needs a non-null
 * URI and the connector's dependencies, from which it takes the JSON mapper. The chainable methods
 * queryParameter, pathSegment and header change the URI and headers. execute lets the connector
 * authenticate, sends the request, checks the status, records success or a ConnectorError on the
 * connector, and wraps the body text in an OperationResponse.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Exceptions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationRequest {

  private static final Logger log = LoggerFactory.getLogger(OperationRequest.class);
  
  public static final String POST = "POST";
  public static final String GET = "GET";
  public static final String PUT = "PUT";
  public static final String DELETE = "DELETE";
  
  protected Connector connector;
  protected String method;
  protected URI uri;
  /**
   * Unboxed in the status check, so a null value throws inside the handler and is recorded as a
   * failed call.
   */
  protected Integer expectedStatus;
  protected String queryString;
  protected Map<String,String> headers;
  protected Map<String,Object> bodyJson;
  /**
   * Sent as the body as-is, unless bodyJson is set, in which case execute overwrites it with the
   * serialized map.
   */
  protected String bodyJsonString;

  /**
   * Set by execute when any exception is caught; nothing shown resets it.
   */
  protected boolean failed;
  private final JsonStreamMapper jsonMapper;

  public OperationRequest(Connector connector, String method, URI uri, Integer expectedStatus) {
    if (uri == null) {
      throw new IllegalArgumentException("Null URI - call connector.validate() before use.");
    }
    this.connector = connector;
    this.method = method;
    this.uri = uri;
    this.expectedStatus = expectedStatus;
    Exceptions.checkNotNull(connector.dependencies, "Please use connector.setDependencies(Dependencies) before using the connector");
    this.jsonMapper = connector.dependencies.get(JsonStreamMapper.class);
  }

  /**
   * A null value is skipped. A repeated name adds another pair rather than replacing it, e.g. q=a
   * then q=b gives q=a&q=b. On a syntax error the URI stays as it was.
   */
  public OperationRequest queryParameter(String name, String value) {
    try {
      if (value != null) {
        uri = new URIBuilder(uri).addParameter(name, value).build();
      }
    } catch (URISyntaxException e) {
      log.error(String.format("Error adding query parameter ‘%s=%s’ to URI ‘%s’", name, value, uri), e);
    }
    return this;
  }

  public OperationRequest pathSegment(String value) {
    try {
      if (value != null) {
        // Adds a slash only when needed: "/api" or "/api/" plus "users" both give "/api/users".
        String path = uri.getPath().endsWith("/") ? uri.getPath()+value : uri.getPath()+"/"+value;
        uri = new URIBuilder(uri).setPath(path).build();
      }
    } catch (URISyntaxException e) {
      log.error(String.format("Error adding path segment ‘%s’ to URI ‘%s’", value, uri), e);
    }
    return this;
  }

  public OperationRequest header(String name, String value) {
    if (headers==null) {
      headers = new HashMap<>();
    }
    // A HashMap, so setting the same name again replaces the earlier value.
    headers.put(name, value);
    return this;
  }

  public OperationResponse execute() {
    // Runs before the URI and headers are read below, so changes it makes to this request take
    // effect.
    connector.authenticate(this);
    String uri = getUri();
    Request request = null;
    if (POST.equals(method)) {
      request = Request.Post(uri);
    } else {
      if (GET.equals(method)) {
        request = Request.Get(uri);
      } else {
        if (PUT.equals(method)) {
          request = Request.Put(uri);
        } else {
          if (DELETE.equals(method)) {
            request = Request.Delete(uri);
          } else {
            throw new RuntimeException("Unknown method "+method);
          }
        }
      }
    }
    
    if (headers != null) {
      for (String headerName : headers.keySet()) {
        String headerValue = headers.get(headerName);
        request.addHeader(headerName, headerValue);
      }
    }
    
    // bodyJson takes priority over any preset bodyJsonString because it is serialized into that
    // field just before the body is attached.
    if (bodyJson!=null) {
      request.addHeader("Content-Type", "application/json;charset=UTF-8");
      bodyJsonString = jsonMapper.write(bodyJson);
    }
    
    if (bodyJsonString!=null) {
      request.bodyString(bodyJsonString, ContentType.APPLICATION_JSON);
    }
    
    String response = null;
    try {
      // On a status other than expectedStatus, the response text is logged and a
      // ConnectorException is thrown, which the catch below records.
      response = request.execute().handleResponse(new ResponseHandler<String>() {
        @Override
        public String handleResponse(HttpResponse response) throws IOException {
          int statusCode = response.getStatusLine().getStatusCode();
          if (statusCode != expectedStatus) {
            log.debug("HTTP {} {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            log.debug(IOUtils.toString(response.getEntity().getContent()));
            throw new ConnectorException("Bad response status. Expected " + expectedStatus + ", but was " + statusCode);
          }
          HttpEntity entity = response.getEntity();
          return entity == null ? null : IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
        }
      });
      connector.setLastOperationOk();
    } catch (Exception e) {
      log.debug("Connector operation exception.", e);
      failed = true;
      ConnectorError error = new ConnectorError(this, e);
      connector.addError(error);
    }
    
    // Returned even after a failure, so callers must check failed() rather than expect an
    // exception.
    return new OperationResponse(this, response);
  }

  public Connector getConnector() {
    return connector;
  }

  public String getMethod() {
    return method;
  }

  public String getUri() {
    return uri.toString();
  }

  public Integer getExpectedStatus() {
    return expectedStatus;
  }

  public String getQueryString() {
    return queryString;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public Map<String, Object> getBodyJson() {
    return bodyJson;
  }

  public String getBodyJsonString() {
    return bodyJsonString;
  }

  public boolean failed() {
    return failed;
  }
}
