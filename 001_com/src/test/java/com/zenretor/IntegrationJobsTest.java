package com.zenretor;

import static com.zenretor.AccountJobsTest.call;
import static com.zenretor.AccountJobsTest.json;
import static com.zenretor.AccountJobsTest.signUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs with servers on this machine: J25 scripts (the script server stand-in), J8 LDAP, J24 Zapier and SAML sign-on. */
class IntegrationJobsTest {

  static Process scriptServer;

  @BeforeAll
  static void start() throws Exception {
    int port = freePort();
    int scriptPort = freePort();
    // the stand-in lives in the project's root, one level above this module
    File root = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile().getParentFile();
    ProcessBuilder node = new ProcessBuilder("node", "stubs/script-server/server.js", "" + scriptPort)
      .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    node.environment().put("ZENRETOR_API_URL", "http://localhost:" + port + "/api/v1");
    scriptServer = node.start();
    TestServer server = new TestServer();
    server.properties.put("zenretor.javascript.server.url", "http://localhost:" + scriptPort);
    AccountJobsTest.server = server.start(port);
  }

  @AfterAll
  static void stop() throws Exception {
    scriptServer.destroy();
    AccountJobsTest.server.stop();
  }

  /** J25: a script task's test run doubles its test value, logs, and reads its user through the /script/ API with the run's token. */
  @Test
  void testScript() throws Exception {
    JsonNode login = signUp("sam@x.example", "Scripts");
    String token = login.path("token").asText();
    String org = login.path("organizations").path(0).path("key").asText();
    String userId = login.path("user").path("id").asText();
    String script = "amount = amount * 2; console.log('doubled'); const user = await api.user(userId); name = user.firstName;"
      + " try { await api.case(userId); } catch (e) { console.log(JSON.parse(e.message.split(' 403 ')[1]).message); }";
    HttpResponse<String> created = call("POST", "/" + org + "/workflows", token, "{\"name\":\"Double\",\"variables\":["
      + "{\"id\":\"v1\",\"name\":\"Amount\",\"type\":{\"type\":\"number\"}},{\"id\":\"v2\",\"name\":\"Name\",\"type\":{\"type\":\"text\"}},"
      + "{\"id\":\"v3\",\"name\":\"User\",\"type\":{\"type\":\"text\"}}],"
      + "\"activities\":[{\"type\":\"scriptTask\",\"id\":\"s1\",\"name\":\"Double it\",\"script\":{\"script\":" + json.writeValueAsString(script)
      + ",\"mappings\":{\"amount\":\"v1\",\"name\":\"v2\",\"userId\":\"v3\"}},\"testValues\":{\"amount\":{\"value\":21,\"type\":{\"type\":\"number\"}},"
      + "\"userId\":{\"value\":\"" + userId + "\",\"type\":{\"type\":\"text\"}}}}]}");
    assertEquals(200, created.statusCode(), created.body());
    String workflow = json.readTree(created.body()).path("id").asText();

    HttpResponse<String> run = call("POST", "/" + org + "/workflows/" + workflow + "/activities/s1/test", token, null);
    assertEquals(200, run.statusCode(), run.body());
    JsonNode result = json.readTree(run.body());
    assertEquals(42, result.path("variableUpdates").path("amount").path("value").asInt(), run.body());
    assertEquals("Ann", result.path("variableUpdates").path("name").path("value").asText(), run.body());
    assertEquals("doubled\nNot allowed to access the case.\n", result.path("log").asText(), run.body());

    assertEquals(404, call("POST", "/" + org + "/workflows/" + workflow + "/activities/nope/test", token, null).statusCode());
    assertEquals(401, call("GET", "/" + org + "/script/users/" + userId, token, null).statusCode());
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
