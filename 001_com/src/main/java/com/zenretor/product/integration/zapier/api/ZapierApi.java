/*
 * Posts a payload to a Zapier target URL as a UTF-8 JSON body, serialized by StreamMapper, using
 * the Apache fluent HTTP client.
 */
package com.zenretor.product.integration.zapier.api;

import com.zenretor.product.engine.StreamMapper;
import com.zenretor.product.integration.zapier.exceptions.ZapierException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

public class ZapierApi {
  public void triggerZap(String targetUrl, Map<String, Object> payload) throws ZapierException {
    String jsonPayload = new StreamMapper().write(payload);
    try {
      HttpResponse response = Request.Post(targetUrl)
        .bodyString(jsonPayload, ContentType.create("application/json", Consts.UTF_8))
        .execute()
        .returnResponse();
      
      // Only 200 counts as success; any other status, even 201, throws a ZapierException carrying
      // the status code and reason phrase.
      if(response.getStatusLine().getStatusCode() != 200) {
        throw new ZapierException("Status: " + response.getStatusLine().getStatusCode() + 
            " Message from Zapier: " + response.getStatusLine().getReasonPhrase(),
            "Triggering the Zap failed. ");
      }
    } catch (IOException e) {
      // Network or I/O failures become a ZapierException with a fixed message, and the original
      // exception is not passed on.
      throw new ZapierException("Could not post to Zapier.", "Could not post to Zapier.");
    }
  }
}
