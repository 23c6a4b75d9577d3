package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

  @BeforeAll
  static void start() throws Exception {
    server = new TestServer().start(0);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** N1: the index and the editor pages render from their templates. */
  @Test
  void pages() throws Exception {
    for (String page : new String[] { "/", "/cases", "/editor.xhtml", "/editor-readonly.xhtml" }) {
      HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(server.getBaseUrl() + page)).build(),
        HttpResponse.BodyHandlers.ofString());
      assertEquals(200, response.statusCode(), page + ": " + response.body());
      assertTrue(response.body().contains("</html>"), page);
    }
  }
}
