/*
 * Wraps the Salesforce REST API for one connected account, turning OAuth tokens into authenticated
 * JSON requests. Tokens come either from authorize, which trades an authorization code, or from
 * the six-argument constructor, and the URL builder exists only after one of those. Reads go
 * through getFromAPI and writes build their own requests. Every request shares one HttpClient and
 * one response handler that maps HTTP status codes to exceptions. A 401 makes the caller refresh
 * the token over the refresh-token grant and retry the call, and registered listeners hear of each
 * new token and of each refresh failure.
 */
package com.zenretor.product.integration.salesforce.api;

import com.zenretor.product.integration.salesforce.api.URLBuilder.SalesForceQuery;
import com.zenretor.product.integration.salesforce.api.URLBuilder.SalesForceURLBuilder;
import com.zenretor.product.integration.salesforce.api.datatransfer.oauth.SFTokenResponse;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFQueryResponse;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFRecord;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFField;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobject;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobjectList;
import com.zenretor.product.integration.salesforce.api.datatransfer.sobject.SFsobjectResponse;
import com.zenretor.product.integration.salesforce.api.datatransfer.user.SalesforceUser;
import com.zenretor.product.integration.salesforce.api.exceptions.SalesforceResponseException;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable token state without synchronization; each instance stands for one Salesforce
 * session.
 */
public class SalesforceApi {

  private static final Logger log = LoggerFactory.getLogger(SalesforceApi.class);
  /** Base of the OAuth endpoints; SalesforceService sets it from zenretor.salesforce.login.url. */
  public static String loginUrl = "https://login.salesforce.com";

  private final String clientId;
  private final String clientSecret;
  private final String redirectUri;
  private final HttpClient httpClient;
  /**
   * Null until the six-argument constructor or authorize runs; every API method dereferences it,
   * so calls made before that fail.
   */
  private SalesForceURLBuilder urlBuilder;
  /**
   * Read when each request is built, so a retry after a refresh sends the new token.
   */
  private String accessToken;
  private String refreshToken;
  /**
   * Base address of the org's API as returned in the token response.
   */
  private String instanceUri;
  /**
   * Set only by authorize, from the token response's id field, and used by getSalesforceUser as a
   * complete request URL.
   */
  private String userId;
  /**
   * buildJsonPayload replaces this instance with a new one on every call.
   */
  private ObjectMapper mapper;
  /**
   * Shared by every request, including the token calls, so failures there raise the same mapped
   * exceptions.
   */
  private ResponseHandler<String> responseHandler;
  /**
   * Receives onRefresh after each new token and onError when a refresh fails; there is no way to
   * remove an entry.
   */
  private List<SalesforceTokenListener> listeners;

  /**
   * Leaves the tokens, instanceUri and urlBuilder unset; authorize(code) must succeed before any
   * API method is used.
   */
  public SalesforceApi(String clientId, String clientSecret, String redirectUrl) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.redirectUri = redirectUrl;
    this.httpClient = HttpClients.createDefault();
    this.mapper = new ObjectMapper();
    this.listeners = new ArrayList<>();
    initResponseHandler();
  }

  /**
   * Restores a stored session without contacting Salesforce; userId stays null, so
   * getSalesforceUser needs authorize first.
   */
  public SalesforceApi(String clientId, String clientSecret, String redirectUri, String accessToken, String refreshToken, String instanceUri) {
    this(clientId, clientSecret, redirectUri);
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.instanceUri = instanceUri;
    this.urlBuilder = new SalesForceURLBuilder(instanceUri);
  }

  private void initResponseHandler() {
    responseHandler = new ResponseHandler<String>() {

      @Override
      public String handleResponse(HttpResponse httpResponse) throws IOException {
        // Only the status decides the outcome; the error body Salesforce sends is never read or
        // included in the exception.
        int status = httpResponse.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
          HttpEntity entity = httpResponse.getEntity();
          // A successful response without an entity, such as 204 No Content, yields null instead
          // of a string.
          return entity != null ? EntityUtils.toString(entity) : null;
        }
        else if (status == 401) {
          // Callers catch this type to trigger one token refresh and a repeat of the request.
          throw new UnauthorizedException("The OAuth token wasn't valid. Try to get a new accessToken.");
        }
        else if (status == 400) {
          throw new BadRequestException("The request was not valid.");
        }
        else if (status == 403) {
          throw new ForbiddenException("The access to this resource is forbidden.");
        }
        else if (status == 404) {
          throw new NotFoundException("The resource is not available");
        }
        else if (status == 405) {
          // 405 is reported as the same ForbiddenException type as 403, with only the message
          // differing.
          throw new ForbiddenException("The method you tried to call on this resource is not allowed.");
        }
        else if (status == 500) {
          throw new SalesforceResponseException("An error has occurred within Force.com, so the request could not be completed. Contact Salesforce Customer Support.");
        }
        else {
          // Any other status, for example 429 or 503, becomes a message-less IOException, which
          // the calling method passes to handleResponseException.
          throw new IOException();
        }
      }
    };
  }

  /**
   * Stores all four values from the token response, then notifies listeners so they can persist
   * them, and only then builds the URL builder from the new instance URL.
   */
  public void authorize(String code) {
    SFTokenResponse tokenResponse = getAccessToken(code);
    this.accessToken = tokenResponse.getAccess_token();
    this.refreshToken = tokenResponse.getRefresh_token();
    this.instanceUri = tokenResponse.getInstance_url();
    this.userId = tokenResponse.getId();
    broadcastToken();
    this.urlBuilder = new SalesForceURLBuilder(instanceUri);
  }

  public SalesforceUser getSalesforceUser() {
    // The GET goes to the identity URL held in userId and is parsed into SalesforceUser; a failure
    // follows getFromAPI's rules.
    SalesforceUser user = getFromAPI(userId, SalesforceUser.class);
    return user;
  }

  /**
   * Gets the AccessToken from Salesforce, which is needed, to perform queries on the REST-API.
   * @return the refresh and accessToken
   */
  private SFTokenResponse getAccessToken(String code) {
    // Posts a form-encoded authorization_code grant; the redirect_uri must match the one used to
    // obtain the code.
    String tokenUrl = loginUrl + "/services/oauth2/token";
    HttpPost post = new HttpPost(tokenUrl);
    post.setHeader("Content-Type", "application/x-www-form-urlencoded");

    List<NameValuePair> nameValuePairs = new ArrayList<>();
    nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
    nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
    nameValuePairs.add(new BasicNameValuePair("response_type", "code"));
    nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
    nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
    nameValuePairs.add(new BasicNameValuePair("code", code));

    try {
      post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      String responseBody = httpClient.execute(post, responseHandler);
      return mapper.readValue(responseBody, SFTokenResponse.class);
    }
    catch (IOException e) {
      // Any IOException, including a non-2xx status the handler maps to IOException or a JSON
      // parse failure, is rethrown with the original as its cause.
      throw new SalesforceResponseException("Failed to retrieve AccessToken. Error Message: ", e);
    }

  }

  /**
   * Uses the stored refreshToken to obtain a new access token and overwrites the session fields.
   * Any I/O or mapped HTTP failure becomes a SalesforceResponseException without a cause, which
   * callers catch and forward to broadcastError.
   */
  private void tryToRefreshAccessToken() {
    String refreshTokenUrl = loginUrl + "/services/oauth2/token";
    try {
      HttpPost post = new HttpPost(refreshTokenUrl);
      post.setHeader("Content-Type", "application/x-www-form-urlencoded");

      List<NameValuePair> nameValuePairs = new ArrayList<>();
      nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
      nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
      nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
      nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
      post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      String responseBody = httpClient.execute(post, responseHandler);
      log.info("Got new refreshToken!");
      SFTokenResponse tokenResponse = mapper.readValue(responseBody, SFTokenResponse.class);
      this.accessToken = tokenResponse.getAccess_token();
      this.refreshToken = tokenResponse.getRefresh_token();
      this.instanceUri = tokenResponse.getInstance_url();
      // Listeners are told only after all three fields have been replaced, so their getters return
      // the new values.
      broadcastToken();
    }
    catch (IOException | HttpMappedException e) {
      throw new SalesforceResponseException("Could not get a fresh token!");
    }
  }

  /**
   * Returns the list of sObjects described at the builder's sobjects URL, or null when getFromAPI
   * returns null, for example after a failed refresh that was reported to listeners.
   */
  public List<SFsobject> getAllSobjects() {
    String objectsUrl = urlBuilder.buildSobjectsURL();
    SFsobjectList SFsobjectList = null;
    try{
      SFsobjectList = getFromAPI(objectsUrl, SFsobjectList.class);
    } catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        getAllSobjects();
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return SFsobjectList != null ? SFsobjectList.getSobjects() : null;
  }

  /**
   * Fetches the describe metadata for one object type; the result is null under the same
   * conditions as getAllSobjects.
   */
  public SFsobject getSObjectByName(String salesforceObjectName) {
    String objectUrl = urlBuilder.buildObjectDescribeURL(salesforceObjectName);
    SFsobject sobject = null;
    try {
      sobject = getFromAPI(objectUrl, SFsobject.class);
    }catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        getSObjectByName(salesforceObjectName);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return sobject;
  }

  /**
   * Uses the same describe URL as getSObjectByName but returns only its field list.
   */
  public List<SFField> getFieldsFromMetaDataObject(String typeName) {
    String url = urlBuilder.buildObjectDescribeURL(typeName);
    SFsobject SFsobject = null;
    try{
      SFsobject = getFromAPI(url, SFsobject.class);
    }catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        getFieldsFromMetaDataObject(typeName);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return SFsobject != null ? SFsobject.getFields() : null;
  }

  /**
   * The "name" default applies when null is passed for field or when no field arguments are
   * given.
   */
  public List<SFRecord> getRecordsByName(String typeName, String recordsName, String... field) {
    List<SFRecord> records = new ArrayList<>();
    SalesForceQuery query = new SalesForceQuery();
    if (field == null || field.length == 0) {
      query.select("name").from(typeName).where("name").isLike(recordsName);
    }else{
      query.select(field).from(typeName).where("name").isLike(recordsName);
    }
    String url = urlBuilder.buildQueryURL(query);
    return getRecords(url, records);
  }

  /**
   * Unlike getRecordsByName, a null field array is not handled here and field.length throws; an
   * empty array selects "name".
   */
  public List<SFRecord> getAllRecordsByType(String typeName, String... field) {
    SalesForceQuery query = new SalesForceQuery();
    if (field.length == 0) {
      query.select("name").from(typeName);
    }else{
      query.select(field).from(typeName);
    }
    String url = urlBuilder.buildQueryURL(query);
    List<SFRecord> allRecords = new ArrayList<>();
    return getRecords(url, allRecords);
  }

  /**
   * Queries one record by Id, selecting the given fields or "name", and returns the first match or
   * null.
   */
  public SFRecord getRecordById(String id, String typeName, String... field) {
    SalesForceQuery query = new SalesForceQuery();
    if (field.length == 0) {
      query.select("name").from(typeName).where("Id").is(id);
    }else{
      query.select(field).from(typeName).where("Id").is(id);
    }
    return actuallyGetRecord(id, typeName, query, field);
  }

  /**
   * List-based overload; the list must not be null, and it is copied to an array because
   * actuallyGetRecord takes the varargs form.
   */
  public SFRecord getRecordById(String id, String typeName, List<String> fields) {
    SalesForceQuery query = new SalesForceQuery();
    if (fields.size() == 0) {
      query.select("name").from(typeName).where("Id").is(id);
    }else{
      query.select(fields).from(typeName).where("Id").is(id);
    }
    String[] fieldsArray = new String[fields.size()];
    return actuallyGetRecord(id, typeName, query, fields.toArray(fieldsArray));
  }

  /**
   * Returns null for a null response or an empty records list, otherwise the first record of the
   * result.
   */
  private SFRecord actuallyGetRecord(String id, String typeName, SalesForceQuery query, String[] field) {
    String url = urlBuilder.buildQueryURL(query);
    SFQueryResponse response = null;
    try{
      response = getFromAPI(url, SFQueryResponse.class);
      if ((response != null ? response.getRecords().size() : 0) == 0) {
        return null;
      }
    }catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        getRecordById(id, typeName, field);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return response != null ? response.getRecords().get(0) : null;
  }


  /**
   * Follows Salesforce pagination by recursing on nextRecordsUrl into the same list. For example,
   * a 4500-row result served as pages of 2000, 2000 and 500 takes three requests, and allRecords
   * ends with 4500 entries. The caller's list is both filled and returned.
   */
  private List<SFRecord> getRecords(String url, List<SFRecord> allRecords) {
    try {
      SFQueryResponse response = getFromAPI(url, SFQueryResponse.class);
      allRecords.addAll(response != null ? response.getRecords():null);
      if (response.getNextRecordsUrl() != null) {
        String nextRecordsUrl = response.getNextRecordsUrl();
        // nextRecordsUrl is a path on the instance, so the builder turns it into a full request
        // URL.
        url = urlBuilder.buildNextRecordsURL(nextRecordsUrl);
        getRecords(url, allRecords);
      }
    }catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        getRecords(url, allRecords);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return allRecords;
  }



  /**
   * POSTs the map as a JSON object to the object type's URL and parses the reply into
   * SFsobjectResponse. On a 401 it refreshes and returns the retried call's result. It returns
   * null only when the refresh fails and listeners were told.
   */
  public SFsobjectResponse createRecord(String typeName, Map<String, Object> valuesMap) {
    String url = urlBuilder.buildObjectUrl(typeName);
    try {
      StringEntity payload = buildJsonPayload(valuesMap);
      HttpPost httpPost = new HttpPost(url);
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setHeader("Authorization", "Bearer " + accessToken);
      httpPost.setEntity(payload);
      String responseBody = httpClient.execute(httpPost, responseHandler);
      return mapper.readValue(responseBody, SFsobjectResponse.class);
    } catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        // The retry builds a fresh request, so the Authorization header carries the refreshed
        // token.
        return createRecord(typeName, valuesMap);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return null;
  }

  /**
   * PATCHes only the keys present in valuesMap; the response body, empty on success, is discarded.
   */
  public void updateRecord(String id, String typeName, Map<String, Object> valuesMap) {
    String url = urlBuilder.buildRecordByIdURL(id, typeName);
    try {
      StringEntity payload = buildJsonPayload(valuesMap);
      HttpPatch httpPatch = new HttpPatch(url);
      httpPatch.setHeader("Content-Type", "application/json");
      httpPatch.setHeader("Authorization", "Bearer " + accessToken);
      httpPatch.setEntity(payload);
      httpClient.execute(httpPatch, responseHandler);
    } catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        updateRecord(id, typeName, valuesMap);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
  }

  /**
   * Serializes the map with Jackson; for example {Name=Acme, NumberOfEmployees=5} becomes
   * {"Name":"Acme","NumberOfEmployees":5}, sent with UTF-8 encoding.
   */
  private StringEntity  buildJsonPayload(Map<String, Object> valuesMap) throws IOException {
    mapper = new ObjectMapper();
    StringWriter jsonWriter = new StringWriter();
    mapper.writeValue(jsonWriter, valuesMap);
    return new StringEntity(jsonWriter.toString(), "UTF-8");
  }

  /**
   * Sends a DELETE to the record's URL; the response body is ignored.
   */
  public void deleteRecord(String id, String typeName) {
    String url = urlBuilder.buildRecordByIdURL(id, typeName);
    try {
      HttpDelete httpDelete = new HttpDelete(url);
      httpDelete.setHeader("Content-Type", "application/json");
      httpDelete.setHeader("Authorization", "Bearer " + accessToken);
      httpClient.execute(httpDelete, responseHandler);
    } catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        deleteRecord(id, typeName);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
  }

  /**
   * Makes no request; it filters the fields already in the given metadata by isRequired, keeps
   * their order, and returns an empty list when none are required.
   */
  public List<SFField> getRequiredFields(SFsobject metaDataObject) {
    List<SFField> requiredFields = new ArrayList<>();
    for (SFField field : metaDataObject.getFields()) {
      if (field.isRequired()) {
        requiredFields.add(field);
      }
    }
    return requiredFields;
  }

  /**
   * Logs the given exception and throws one InternalError instead, without any details about it.
   * @param exception The given exception
   */
  private void handleResponseException(Exception exception) {
    try{
      throw exception;
    }catch (HttpMappedException mappedException) {
      log.error("Something went wrong, see this exception: ", mappedException);
      throw new InternalError("Internal Server Error.");
    }catch (SalesforceResponseException sfe) {
      log.error("Something went wrong", sfe);
      throw new InternalError("Internal Server Error.");
    }catch (JsonParseException | JsonMappingException e) {
      log.error("Could not parse Json from response.", e);
      throw new InternalError("Internal Server Error.");
    }catch (Exception e) {
      log.error("Something calling the salesforce api went wrong", e);
      throw new InternalError("Internal Server Error.");
    }
  }

  /**
   * Core GET used by all read methods. The body is parsed into clazz, and a 401 triggers a refresh
   * followed by a recursive retry of the same URL. A failed refresh is broadcast and yields null,
   * and any other failure ends in handleResponseException.
   */
  private <T> T getFromAPI(String objectsUrl, Class<T> clazz) {
    HttpGet httpGet = new HttpGet(objectsUrl);
    httpGet.setHeader("Content-Type", "application/json");
    httpGet.setHeader("Authorization", "Bearer " + accessToken);

    try {
      String responseBody = httpClient.execute(httpGet, responseHandler);
      return mapper.readValue(responseBody, clazz);
    } catch (UnauthorizedException unauthorizedException) {
      try{
        tryToRefreshAccessToken();
        return getFromAPI(objectsUrl, clazz);
      } catch (SalesforceResponseException sfe) {
        broadcastError(sfe);
      }
    } catch (Exception e) {
      handleResponseException(e);
    }
    return null;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getInstanceUri() {
    return instanceUri;
  }

  /**
   * No duplicate check is made, so a listener added twice is notified twice.
   */
  public void addTokenListener(SalesforceTokenListener listener) {
    this.listeners.add(listener);
  }
  
  /**
   * Calls onRefresh in registration order, passing this instance so listeners can read the current
   * tokens through the getters.
   */
  public void broadcastToken() {
    for (SalesforceTokenListener listener : listeners) {
      listener.onRefresh(this);
    }
  }
  
  /**
   * Notifies listeners in registration order; it does not rethrow, so the method that triggered
   * the refresh goes on and usually returns null.
   */
  public void broadcastError(SalesforceResponseException sfe) {
    for (SalesforceTokenListener listener : listeners) {
      listener.onError(this, sfe);
    }
  }

}
