package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Jobs J9 to J14 (workflows, cases, tasks) through the HTTP API of the program started by {@link TestServer}. */
class WorkflowJobsTest {

  static final Pattern REGISTRATION_LINK = Pattern.compile("/registration/([a-zA-Z0-9]+)");

  /** A form trigger binding "amount", a user task, and a gateway sending big amounts to a second task. */
  static final String EXPENSE = "{\"name\":\"Expense\","
    + "\"trigger\":{\"type\":\"form\",\"form\":{\"fields\":[{\"id\":\"a\",\"name\":\"Amount\",\"type\":{\"type\":\"number\"},"
    + "\"binding\":{\"expression\":\"amount\"}}]}},"
    + "\"variables\":[{\"id\":\"amount\",\"type\":{\"type\":\"number\"}},{\"id\":\"ok\",\"type\":{\"type\":\"boolean\"}}],"
    + "\"activities\":["
    + "{\"type\":\"userTask\",\"id\":\"check\",\"name\":\"Check\",\"assigneeId\":{\"expression\":\"case.creator\"},"
    + "\"form\":{\"fields\":[{\"id\":\"o\",\"name\":\"Ok\",\"type\":{\"type\":\"boolean\"},\"binding\":{\"expression\":\"ok\"}}]}},"
    + "{\"type\":\"exclusiveGateway\",\"id\":\"big\",\"defaultTransitionId\":\"t3\"},"
    + "{\"type\":\"userTask\",\"id\":\"boss\",\"name\":\"Boss\",\"assigneeId\":{\"expression\":\"case.creator\"}}],"
    + "\"transitions\":[{\"id\":\"t1\",\"fromId\":\"check\",\"toId\":\"big\"},"
    + "{\"id\":\"t2\",\"fromId\":\"big\",\"toId\":\"boss\",\"condition\":{\"type\":\"greaterThan\","
    + "\"left\":{\"expression\":\"amount\"},\"right\":{\"value\":100,\"type\":{\"type\":\"number\"}}}},"
    + "{\"id\":\"t3\",\"fromId\":\"big\"}]}";

  static TestServer server;
  static HttpClient http = HttpClient.newHttpClient();
  static ObjectMapper json = new ObjectMapper();
  static String token;
  static String org;

  @BeforeAll
  static void start() throws Exception {
    server = new TestServer().start(0);
    JsonNode login = signUp("wf@x.example", "Flows");
    token = login.path("token").asText();
    org = "/" + login.path("organizations").path(0).path("key").asText();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** J9, J11, J13 and the gateway: publish, start two cases, complete their tasks; only the big amount reaches "Boss". */
  @Test
  void publishStartAndComplete() throws Exception {
    String workflowId = publish(EXPENSE);
    String small = startCase(workflowId, 50);
    String big = startCase(workflowId, 500);
    complete(openTask(small, "Check"), "[{\"id\":\"o\",\"value\":true}]");
    complete(openTask(big, "Check"), "[{\"id\":\"o\",\"value\":true}]");
    assertEquals(0, tasks(small, false).size());
    assertEquals("Boss", tasks(big, false).path(0).path("name").asText());
  }

  static String publish(String workflow) throws Exception {
    String id = ok(call("POST", org + "/workflows", workflow)).path("id").asText();
    ok(call("POST", org + "/workflows/" + id + "/versions", "{\"commitMessage\":\"v1\"}"));
    return id;
  }

  static String startCase(String workflowId, int amount) throws Exception {
    return ok(call("POST", org + "/cases", "{\"name\":\"Trip\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + workflowId
      + "\",\"data\":{\"a\":{\"value\":" + amount + "}}}}")).path("id").asText();
  }

  static JsonNode tasks(String caseId, boolean completed) throws Exception {
    return ok(call("GET", org + "/cases/" + caseId + "/tasks?completed=" + completed, null));
  }

  static String openTask(String caseId, String name) throws Exception {
    JsonNode tasks = tasks(caseId, false);
    assertEquals(name, tasks.path(0).path("name").asText(), tasks.toString());
    return tasks.path(0).path("id").asText();
  }

  static void complete(String taskId, String fields) throws Exception {
    ok(call("POST", org + "/tasks/" + taskId + "/complete", fields));
  }

  static JsonNode ok(HttpResponse<String> response) throws Exception {
    assertEquals(200, response.statusCode(), response.body());
    return response.body().isEmpty() ? json.nullNode() : json.readTree(response.body());
  }

  /** Signs up, reads the code from the registration mail, activates and returns the login response. */
  static JsonNode signUp(String mailAddress, String organizationName) throws Exception {
    ok(call("POST", "/registrations", "{\"emailAddress\":\"" + mailAddress + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}"));
    String code = null;
    for (Email mail : MockMailService.mails) {
      Matcher link = REGISTRATION_LINK.matcher(mail.bodyText);
      if (mail.to.contains(mailAddress) && link.find()) {
        code = link.group(1);
      }
    }
    return ok(call("POST", "/registrations/" + code + "/activate",
      "{\"password\":\"secret\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"organizationName\":\"" + organizationName
      + "\",\"timeZone\":\"Europe/Berlin\",\"language\":\"en\",\"newsletter\":false}"));
  }

  static HttpResponse<String> call(String method, String path, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + "/api/v1" + path))
      .header("Content-Type", "application/json")
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (token != null) {
      request.header("Authorization", token);
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
