package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zenretor.mail.MockMailService;
import com.zenretor.model.Email;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-up, log-in and organization jobs through the HTTP API of the program started by {@link TestServer}. */
class AccountJobsTest {

  static final Pattern REGISTRATION_LINK = Pattern.compile("/registration/([a-zA-Z0-9]+)");

  static TestServer server;
  static HttpClient http = HttpClient.newHttpClient();
  static ObjectMapper json = new ObjectMapper();

  @BeforeAll
  static void start() throws Exception {
    server = new TestServer().start(0);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** The code comes by mail; activating it creates the user and an organization and logs in. */
  @Test
  void signUpAndActivate() throws Exception {
    JsonNode login = signUp("ann@x.example", "Acme");
    assertEquals(36, login.path("token").asText().length());
    assertEquals("ann@x.example", login.path("user").path("emailAddress").asText());
    assertEquals("Acme", login.path("organizations").path(0).path("name").asText());
  }

  /** A wrong password answers 401; the right one gives a new token. */
  @Test
  void logIn() throws Exception {
    String firstToken = signUp("bob@x.example", "Bobs").path("token").asText();
    assertEquals(401, call("POST", "/users/login", null, "{\"emailAddress\":\"bob@x.example\",\"password\":\"wrong\"}").statusCode());

    HttpResponse<String> login = call("POST", "/users/login", null, "{\"emailAddress\":\"bob@x.example\",\"password\":\"secret\"}");
    assertEquals(200, login.statusCode(), login.body());
    String token = json.readTree(login.body()).path("token").asText();
    assertEquals(36, token.length());
    assertNotEquals(firstToken, token);
  }

  /** A signed-up user creates a second organization and reads it back by its key. */
  @Test
  void createAndReadOrganization() throws Exception {
    String token = signUp("cy@x.example", "Cys").path("token").asText();
    HttpResponse<String> created = call("POST", "/", token, "{\"name\":\"Second Org\"}");
    assertEquals(200, created.statusCode(), created.body());
    String key = json.readTree(created.body()).path("key").asText();

    HttpResponse<String> read = call("GET", "/" + key, token, null);
    assertEquals(200, read.statusCode(), read.body());
    assertEquals("Second Org", json.readTree(read.body()).path("name").asText());
  }

  /** A password reset mails a code that sets a new password; a handover reference logs in; providers are listed. */
  @Test
  void passwordResetHandoverAndProviders() throws Exception {
    JsonNode login = signUp("dan@x.example", "Dans");
    assertEquals(404, call("POST", "/users/reset", null, "{\"emailAddress\":\"nobody@x.example\"}").statusCode());
    assertEquals(200, call("POST", "/users/reset", null, "{\"emailAddress\":\"dan@x.example\"}").statusCode());
    String code = null;
    for (Email mail : MockMailService.mails) {
      Matcher link = Pattern.compile("/password/reset/([a-zA-Z0-9]+)").matcher(mail.bodyText);
      if (mail.to.contains("dan@x.example") && link.find()) {
        code = link.group(1);
      }
    }
    assertEquals(401, call("POST", "/users/confirm", null, "{\"code\":\"wrong\",\"password\":\"new\"}").statusCode());
    assertEquals(200, call("POST", "/users/confirm", null, "{\"code\":\"" + code + "\",\"password\":\"new\"}").statusCode());
    HttpResponse<String> relogin = call("POST", "/users/login", null, "{\"emailAddress\":\"dan@x.example\",\"password\":\"new\"}");
    assertEquals(200, relogin.statusCode(), relogin.body());

    String token = json.readTree(relogin.body()).path("token").asText();
    HttpResponse<String> handover = call("POST", "/" + login.path("organizations").path(0).path("key").asText() + "/users/"
      + login.path("user").path("id").asText() + "/handover", token, "{\"redirectTo\":\"/tasks\"}");
    assertEquals(200, handover.statusCode(), handover.body());
    assertEquals(401, call("POST", "/users/login/handover", null, "{\"reference\":\"unknown\"}").statusCode());
    HttpResponse<String> handedOver = call("POST", "/users/login/handover", null, handover.body());
    assertEquals(200, handedOver.statusCode(), handedOver.body());
    assertEquals(36, json.readTree(handedOver.body()).path("token").asText().length());

    JsonNode configuration = json.readTree(call("GET", "/systemconfiguration", null, null).body());
    assertEquals(server.getBaseUrl(), configuration.path("baseUrl").asText());
    assertEquals(true, configuration.path("authenticationProviders").isArray(), configuration.toString());
    assertEquals(400, call("POST", "/login/nobody", null, "{\"redirectTo\":\"/\"}").statusCode());
  }

  /** The admin renames the organization, reads its features and deletes it. */
  @Test
  void editAndDeleteOrganization() throws Exception {
    JsonNode login = signUp("eli@x.example", "Elis");
    String token = login.path("token").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    assertEquals(400, call("PUT", org, token, "{\"key\":\"other\"}").statusCode());
    assertEquals("Eli Ltd", json.readTree(call("PUT", org, token, "{\"name\":\"Eli Ltd\"}").body()).path("name").asText());
    assertEquals(200, call("GET", org + "/features", token, null).statusCode());
    assertEquals(204, call("DELETE", org, token, null).statusCode());
    assertEquals(404, call("GET", org, token, null).statusCode());
  }

  /** Signs up, reads the code from the registration mail, activates and returns the login response. */
  static JsonNode signUp(String mailAddress, String organizationName) throws Exception {
    HttpResponse<String> registration = call("POST", "/registrations", null,
      "{\"emailAddress\":\"" + mailAddress + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}");
    assertEquals(200, registration.statusCode(), registration.body());
    String code = null;
    for (Email mail : MockMailService.mails) {
      Matcher link = REGISTRATION_LINK.matcher(mail.bodyText);
      if (mail.to.contains(mailAddress) && link.find()) {
        code = link.group(1);
      }
    }
    HttpResponse<String> activation = call("POST", "/registrations/" + code + "/activate", null,
      "{\"password\":\"secret\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"organizationName\":\"" + organizationName
      + "\",\"timeZone\":\"Europe/Berlin\",\"language\":\"en\",\"newsletter\":false}");
    assertEquals(200, activation.statusCode(), activation.body());
    return json.readTree(activation.body());
  }

  static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + "/api/v1" + path))
      .header("Content-Type", "application/json")
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (token != null) {
      request.header("Authorization", token);
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
