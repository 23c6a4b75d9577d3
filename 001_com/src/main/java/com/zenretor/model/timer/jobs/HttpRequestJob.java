/*
 * Sends a configurable HTTP request when the job runs. execute builds the request from method and
 * url, adds headers and calls setRequestBody. It then executes the request with a fresh client and
 * passes status and response to handleResponse. setRequestBody and handleResponse have empty
 * bodies here, and setRequestBodyForm builds a form body for requests that carry an entity. I/O
 * failures are logged and swallowed.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.service.zenvolor.ZenvolorChangeStateActivityImpl;
import com.zenretor.model.timer.Job;
import com.zenretor.workflow.api.json.TypeName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;

@TypeName("httpRequest")
public class HttpRequestJob extends Job {
    /**
     * Matched case-insensitively; null means POST.
     */
    String method;
    String url;
    /**
     * Each entry becomes one request header; null means none are added.
     */
    Map<String, String> headers;

    @Override
    public void execute() {
        try {
            HttpRequestBase request = createRequest();
            setRequestHeaders(request);
            setRequestBody(request);

            // executeRequest has already closed its client, but the buffered entity keeps the body
            // readable here.
            try (CloseableHttpResponse response = executeRequest(request)) {
                int status = response.getStatusLine().getStatusCode();
                // The response is closed once handleResponse has received it for reading.
                handleResponse(status, response);
            }

        } catch (IOException e) {
            // Only IOException is caught; the RuntimeException from createRequest for an unknown
            // method propagates out of execute.
            ZenvolorChangeStateActivityImpl.log.error("Problem while connecting to adapter: "+e.getMessage(), e);
        }

    }

    public HttpRequestBase createRequest() {
        HttpRequestBase request;

        // Example: "get" gives HttpGet, null gives HttpPost, and "DELETE" throws because it has no
        // branch.
        if (method == null || "POST".equalsIgnoreCase(method)) {
            request = new HttpPost(url);
        } else if ("GET".equalsIgnoreCase(method)) {
            request = new HttpGet(url);
        } else if ("PUT".equalsIgnoreCase(method)) {
            request = new HttpPut(url);
        } else if ("TRACE".equalsIgnoreCase(method)) {
            request = new HttpTrace(url);
        } else if ("HEAD".equalsIgnoreCase(method)) {
            request = new HttpHead(url);
        } else {
            throw new RuntimeException("Invalid notification method: " + method);
        }

        return request;
    }

    public void setRequestHeaders(HttpRequestBase request) {
        if (headers != null) {
            // addHeader appends, so a name already present on the request gets a second value
            // instead of being replaced.
            for (String headerName : headers.keySet()) {
                String headerValue = headers.get(headerName);
                request.addHeader(headerName, headerValue);
            }
        }
    }

    public void setRequestBody(HttpRequestBase request) throws UnsupportedEncodingException {
    }

    /**
     * Works only for POST or PUT requests, which implement HttpEntityEnclosingRequest; a GET, HEAD
     * or TRACE request fails the cast. Values are stringified with toString, so a null value
     * throws, and the form is URL-encoded as UTF-8.
     */
    public void setRequestBodyForm(HttpRequestBase request, Map<String, Object> bodyFormFields) {
        List<NameValuePair> form = new ArrayList<>();

        for (String bodyFieldKey : bodyFormFields.keySet()) {
            Object bodyFieldValue = bodyFormFields.get(bodyFieldKey);
            form.add(new BasicNameValuePair(bodyFieldKey, bodyFieldValue.toString()));
        }

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
        HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
        entityRequest.setEntity(entity);
    }

    /**
     * LaxRedirectStrategy follows redirects for POST as well as GET and HEAD.
     */
    protected CloseableHttpClient createClient() {
        return HttpClientBuilder
                .create()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();
    }

    public CloseableHttpResponse executeRequest(HttpRequestBase request) throws IOException {
        // The client is closed when this method returns, so the entity is buffered first to hold
        // the body in memory.
        try (CloseableHttpClient httpClient = createClient()) {
            ZenvolorChangeStateActivityImpl.log.debug("Executing request: "+request.getURI());
            CloseableHttpResponse response = httpClient.execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    /**
     * Receives the already buffered response; execute closes it after this returns.
     */
    public void handleResponse(int status, CloseableHttpResponse response) {
    }
}
