package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pages, files, reports, CSV exports and the docs API through the program started by {@link TestServer}. */
class ContentJobsTest {

  static TestServer server;
  static HttpClient http = HttpClient.newHttpClient();
  static String token;
  static String org;
  static String workflowId;

  @BeforeAll
  static void start() throws Exception {
    server = WorkflowJobsTest.server = new TestServer().start(0);
    JsonNode login = WorkflowJobsTest.signUp("files@x.example", "Files");
    token = WorkflowJobsTest.token = login.path("token").asText();
    org = WorkflowJobsTest.org = "/" + login.path("organizations").path(0).path("key").asText();
    workflowId = WorkflowJobsTest.publish(WorkflowJobsTest.EXPENSE);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** The index and the editor pages render from their templates. */
  @Test
  void pages() throws Exception {
    for (String page : new String[] { "/", "/cases", "/editor.xhtml", "/editor-readonly.xhtml" }) {
      HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(server.getBaseUrl() + page)).build(),
        HttpResponse.BodyHandlers.ofString());
      assertEquals(200, response.statusCode(), page + ": " + response.body());
      assertTrue(response.body().contains("</html>"), page);
    }
  }

  /** Upload a file, read its details and content, attach it to a case; the case's journal shows it. */
  @Test
  void files() throws Exception {
    JsonNode file = ok(upload(org + "/files", token, "a.txt", "hello"));
    String fileId = file.path("id").asText();
    assertEquals("a.txt", ok(call("GET", org + "/files/" + fileId, null)).path("name").asText());
    assertEquals("hello", call("GET", org + "/files/" + fileId + "/stream", null).body());

    String caseId = WorkflowJobsTest.startCase(workflowId, 5);
    ok(call("POST", org + "/cases/" + caseId + "/files/" + fileId, null));
    ok(upload(org + "/cases/" + caseId + "/files", token, "b.txt", "second"));
    String events = call("GET", org + "/cases/" + caseId + "/events", null).body();
    assertEquals(3, events.split("\"type\":\"fileAdd\"").length, events);
    assertEquals(401, upload(org + "/files", "unknown", "c.txt", "no").statusCode());
  }

  /** The cases of a workflow as CSV, one line per case under a header. */
  @Test
  void exportCases() throws Exception {
    WorkflowJobsTest.startCase(workflowId, 7);
    HttpResponse<String> csv = call("GET", org + "/cases/export/csv?editorWorkflowId=" + workflowId, null);
    assertEquals(200, csv.statusCode(), csv.body());
    assertEquals("attachment; filename=\"Expense.csv\"", csv.headers().firstValue("Content-Disposition").orElse(null));
    assertTrue(csv.body().startsWith("Case,Status,Open tasks,Completed tasks,amount,ok\r\n"), csv.body());
    assertTrue(csv.body().contains("Trip,OPEN,1,0,7,"), csv.body());
  }

  /** A report on a workflow's cases, renamed; its table, a count and a sum grouped by name; the table as CSV. */
  @Test
  void reports() throws Exception {
    String trips = WorkflowJobsTest.publish(WorkflowJobsTest.EXPENSE);
    WorkflowJobsTest.startCase(trips, 8);
    WorkflowJobsTest.startCase(trips, 9);
    String id = ok(call("POST", org + "/reports", "{\"name\":\"Cases\",\"from\":\"cases\",\"where\":{\"type\":\"equals\","
      + "\"left\":{\"expression\":\"case.sourceWorkflowId\"},\"right\":{\"value\":\"" + trips + "\",\"type\":{\"type\":\"text\"}}},\"groupBy\":[{\"expression\":\"case.name\"}],"
      + "\"selections\":[{\"id\":\"t\",\"widget\":\"table\",\"columns\":[{\"name\":\"Case\",\"binding\":{\"expression\":\"case.name\"}},"
      + "{\"name\":\"Amount\",\"binding\":{\"expression\":\"amount\"}}]},"
      + "{\"id\":\"c\",\"widget\":\"bar\",\"columns\":[{\"name\":\"Case\",\"binding\":{\"expression\":\"case.name\"}},"
      + "{\"name\":\"Count\",\"binding\":{\"expression\":\"amount\"},\"aggregation\":\"count\"}]},"
      + "{\"id\":\"s\",\"widget\":\"bar\",\"columns\":[{\"name\":\"Case\",\"binding\":{\"expression\":\"case.name\"}},"
      + "{\"name\":\"Sum\",\"binding\":{\"expression\":\"amount\"},\"aggregation\":\"sum\"}]}]}")).path("id").asText();
    assertEquals("Trips", ok(call("PUT", org + "/reports/" + id, "{\"name\":\"Trips\"}")).path("name").asText());
    assertEquals("[[\"Trip\",8],[\"Trip\",9]]", ok(call("GET", org + "/reports/" + id + "/results/t", null)).path("rows").toString());
    assertEquals("[[\"Trip\",2]]", ok(call("GET", org + "/reports/" + id + "/results/c", null)).path("rows").toString());
    assertEquals("[[\"Trip\",17]]", ok(call("GET", org + "/reports/" + id + "/results/s", null)).path("rows").toString());
    assertEquals("Case,Amount\r\nTrip,8\r\nTrip,9\r\n", call("GET", org + "/reports/" + id + "/export/t/csv", null).body());
    assertEquals(404, call("GET", org + "/reports/" + id + "/results/nope", null).statusCode());
  }

  /** The API description lists the resources and describes each one's routes. */
  @Test
  void docs() throws Exception {
    assertEquals("/File", ok(call("GET", "/docs", null)).path("apis").path(0).path("path").asText());
    assertTrue(call("GET", "/docs/File", null).body().contains("\"path\":\"/{organizationKey}/files/{fileId}/stream\""));
  }

  static HttpResponse<String> call(String method, String path, String body) throws Exception {
    return WorkflowJobsTest.call(method, path, body);
  }

  static JsonNode ok(HttpResponse<String> response) throws Exception {
    return WorkflowJobsTest.ok(response);
  }

  /** A multipart upload: the token first, then the file. */
  static HttpResponse<String> upload(String path, String token, String name, String content) throws Exception {
    String b = "----part";
    String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"Authorization\"\r\n\r\n" + token
      + "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
      + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
    return http.send(HttpRequest.newBuilder(URI.create(server.getBaseUrl() + "/api/v1" + path))
      .header("Content-Type", "multipart/form-data; boundary=" + b)
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
