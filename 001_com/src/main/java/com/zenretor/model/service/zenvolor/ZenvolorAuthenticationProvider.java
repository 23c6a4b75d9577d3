/*
 * Lets users sign in through the Zenvolor service with OpenID Connect. brew reads the service base
 * URL, client id and client secret from configuration, and start registers the provider with the
 * service registry. getAuthenticateUrl sends the browser to the authorize endpoint.
 * retrieveEmailFromOAuthResponse later trades the returned code for an ID token at the token
 * endpoint, using basic authentication. The token is accepted only if it is unexpired, has a valid
 * HMAC-SHA256 signature keyed by the client secret, and carries the expected issuer, audience and
 * nonce; its email claim is then the result.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.Configuration;
import com.zenretor.model.OAuthTokenResponse;
import com.zenretor.model.service.AuthenticationProvider;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.util.ConnectionUtil;
import com.zenretor.util.Json;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Startable;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenID Connect login against the Zenvolor service: builds the authorize URL, exchanges the code
 * for an ID token and returns its email.
 */
public class ZenvolorAuthenticationProvider implements AuthenticationProvider, Brewable, Startable {
  private static final Logger log = LoggerFactory.getLogger(ZenvolorAuthenticationProvider.class.getName());

  private static final String KEY_ERROR = "error";
  private static final String KEY_ERROR_DESCRIPTION = "error_description";
  private static final String KEY_CLIENT_ID = "client_id";
  private static final String KEY_CODE = "code";
  private static final String KEY_GRANT_TYPE = "grant_type";
  private static final String KEY_NONCE = "nonce";
  private static final String KEY_REDIRECT_URI = "redirect_uri";
  private static final String KEY_RESPONSE_TYPE = "response_type";
  private static final String KEY_SCOPE = "scope";
  private static final String KEY_STATE = "state";

  private static final String AUTHENTICATION_SCOPES = "openid email profile";

  private static final String ISSUER_ID = "https://editor.zenvolor.com";

  private String zenvolorServiceBaseUrl;
  private String zenvolorClientId;
  private String zenvolorClientSecret;

  private StreamMapper streamMapper;

  @Override
  public void brew(Brewery brewery) {
    Configuration configuration = brewery.get(Configuration.class);
    // A blank value is turned into null below, which is what isProperlyConfigured tests. An
    // unconfigured provider therefore reports itself as not configured.
    zenvolorServiceBaseUrl = configuration.getString(ZenvolorAuthenticationProvider.class, "serviceBaseUrl", null);
    if (StringUtil.isNullOrWhitespace(zenvolorServiceBaseUrl)) {
      zenvolorServiceBaseUrl = null;
    }
    zenvolorClientId = configuration.getString(ZenvolorAuthenticationProvider.class, "clientId", "");
    zenvolorClientSecret = configuration.getString(ZenvolorAuthenticationProvider.class, "clientSecret", "");
    // In on-premise mode the configured secret is stored Base64url-encoded, and verifySignature
    // decodes it back to the original UTF-8 bytes for the HMAC key. Outside this mode the
    // configured value itself is decoded as Base64. The stored form is also the password that
    // getBasicAuthExecutor sends.
    if (configuration.isModeOnPremise() && zenvolorClientSecret != null) {
      zenvolorClientSecret = Base64.encodeBase64URLSafeString(zenvolorClientSecret.getBytes(StandardCharsets.UTF_8));
    }
    streamMapper = brewery.get(StreamMapper.class);
  }

  @Override
  public void start(Brewery brewery) {
    ServiceRegistry registry = brewery.get(ServiceRegistry.class);
    registry.registerAuthenticationProvider(this);
  }

  @Override
  public boolean isProperlyConfigured() {
    return zenvolorServiceBaseUrl != null;
  }

  @Override
  public String getTypeKey() {
    return "zenvolor";
  }

  public String getClientId() {
      return zenvolorClientId;
  }

  public String getClientSecret() {
      return zenvolorClientSecret;
  }

  public String getTokenUrl() {
    return zenvolorServiceBaseUrl + "/p/oauth-token";
  }

  @Override
  public String getAuthenticateUrl(String baseUrl, String state, String nonce) {
    try {
      // The nonce passed here must be the same one later given to retrieveEmailFromOAuthResponse,
      // because verifyIdToken compares it with the token's nonce claim.
      return new URIBuilder(getAuthorizationUrl())
              .addParameter(KEY_CLIENT_ID, getClientId())
              .addParameter(KEY_RESPONSE_TYPE, "code")
              .addParameter(KEY_SCOPE, AUTHENTICATION_SCOPES)
              .addParameter(KEY_STATE, state)
              .addParameter(KEY_NONCE, nonce)
              .addParameter(KEY_REDIRECT_URI, getCallbackUrl(baseUrl))
              .build()
              .toString();
    } catch (URISyntaxException e) {
      throw new RuntimeException("Couldn't create Zenvolor authentication URL.", e);
    }
  }

  @Override
  public String retrieveEmailFromOAuthResponse(String baseUrl, String code, String nonce) throws IOException {
    // Without a code there is nothing to exchange; null means no user was identified.
    if (code == null) return null;

    Executor exec = getBasicAuthExecutor(getTokenUrl());

    Request post = Request.Post(getTokenUrl());
    Form form = Form.form();
    form.add(KEY_GRANT_TYPE, "authorization_code")
            .add(KEY_CODE, code)
            .add(KEY_CLIENT_ID, getClientId())
            .add(KEY_REDIRECT_URI, getCallbackUrl(baseUrl));

    post.bodyForm(form.build());

    // returnContent throws for HTTP error statuses, so only a successful response reaches the JSON
    // parsing. An error object inside a successful body is handled below.
    String jsonString = exec.execute(post).returnContent().asString();
    Map<String, Object> node = Json.toObjectMap(jsonString);

    if (node.containsKey(KEY_ERROR)) {
      String errorCode = (String) node.get(KEY_ERROR);
      String errorMessage = "";

      if(node.containsKey(KEY_ERROR_DESCRIPTION)) {
        errorMessage = (String) node.get(KEY_ERROR_DESCRIPTION);
      }

      // These two codes point at the client id or secret, so they are logged at error level; other
      // codes go to debug. Every error returns null.
      if ("invalid_client".equals(errorCode) || "unauthorized_client".equals(errorCode)) {
        log.error("Couldn't authenticate user using the Zenvolor authentication provider. error code: " + errorCode + " errorMessage: " + errorMessage);
      } else {
        log.debug("Couldn't authenticate user using the Zenvolor authentication provider. error code: " + errorCode + " errorMessage: " + errorMessage);
      }
      return null;
    }

    OAuthTokenResponse response = (OAuthTokenResponse) streamMapper.readJsonObject(node, OAuthTokenResponse.class);

    // A response without an id_token, or with one that fails verification, yields null rather than
    // an exception.
    if (response.idToken != null) {
      IdToken idToken = IdToken.parse(new JacksonFactory(), response.idToken);
      if (verifyIdToken(idToken, nonce)) {
        String email = (String) idToken.getPayload().get("email");
        return email;
      }
    }

    return null;
  }

  private Executor getBasicAuthExecutor(String location) {
    URL url;
    try {
      url = new URL(location);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Improperly configured location.", e);
    }
    // The credentials apply to any host, but only for the "Zenvolor" realm with the Basic scheme.
    // Preemptive auth for the token URL's host sends them on the first request instead of waiting
    // for a challenge. getPort is -1 when the URL has no explicit port.
    return ConnectionUtil.getExecutor()
            .auth(new AuthScope(AuthScope.ANY_HOST, -1, "Zenvolor", "Basic"),
                    new UsernamePasswordCredentials(getClientId(), getClientSecret()))
            .authPreemptive(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
  }

  private String getCallbackUrl(String baseUrl) {
    return baseUrl + "/login/callback/" + this.getTypeKey();
  }

  public String getAuthorizationUrl() {
    return this.zenvolorServiceBaseUrl + "/p/oauth-authorize";
  }

  private boolean verifyIdToken(final IdToken idToken, final String nonce) {
    IdToken.Payload payload = idToken.getPayload();

    boolean stillValid = false;
    // exp is in seconds, so it is multiplied by 1000 to get milliseconds; an exp of 90 becomes
    // 90000 ms. A token without exp stays invalid.
    if (payload.getExpirationTimeSeconds() != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(payload.getExpirationTimeSeconds() * 1000);
      stillValid = cal.after(Calendar.getInstance());
    }

    // The checks short-circuit in this order. The signature is computed only for unexpired tokens,
    // and a missing nonce claim fails the check instead of throwing.
    return stillValid
            && verifySignature(idToken)
            && idToken.verifyIssuer(ISSUER_ID)
            && idToken.verifyAudience(Arrays.asList(getClientId()))
            && payload.getNonce() != null && payload.getNonce().equals(nonce);
  }

  private boolean verifySignature(IdToken idToken) {
    try {
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

      // Any failure here, such as a secret that cannot serve as a key, is rethrown unchecked
      // rather than returned as false.
      SecretKeySpec secret_key = new SecretKeySpec(Base64.decodeBase64(getClientSecret().getBytes(StandardCharsets.UTF_8)), "HmacSHA256");
      sha256_HMAC.init(secret_key);

      byte[] signature = sha256_HMAC.doFinal(idToken.getSignedContentBytes());
      return Arrays.equals(signature, idToken.getSignatureBytes());
    } catch (Exception e) {
      throw new RuntimeException("Verifying the signature of an id token failed.", e);
    }
  }

}
