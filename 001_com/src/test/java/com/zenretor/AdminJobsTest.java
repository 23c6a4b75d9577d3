package com.zenretor;

import static com.zenretor.AccountJobsTest.call;
import static com.zenretor.AccountJobsTest.json;
import static com.zenretor.AccountJobsTest.signUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.db.migration.Migrator;
import com.zenretor.mail.MockMailService;
import com.zenretor.model.timer.JobExecutor;
import com.zenretor.model.timer.TestJobExecutor;
import com.zenretor.model.timer.jobs.DeleteOldJobsJob;
import com.zenretor.model.timer.jobs.LicenseExpirationReminderJob;
import com.zenretor.product.db.stores.PropertyStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.BasicDBObject;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start-up, administration, licence, feedback and request-log jobs, and the licence-expiry and old-job clean-up jobs of the program started by {@link TestServer}. */
class AdminJobsTest {

  static String admin;

  @BeforeAll
  static void start() throws Exception {
    AccountJobsTest.start();
    signUp("root@x.example", "Root");
    Zenretor.db.getCollection("users").update(new BasicDBObject("emailAddress", "root@x.example"),
      new BasicDBObject("$set", new BasicDBObject("systemAdmin", true)));
    admin = json.readTree(call("POST", "/users/login", null, "{\"emailAddress\":\"root@x.example\",\"password\":\"secret\"}").body()).path("token").asText();
  }

  @AfterAll
  static void stop() throws Exception {
    AccountJobsTest.stop();
  }

  /** Start-up: the empty database is migrated to the newest schema, the features are loaded, the start is recorded. */
  @Test
  void startUp() throws Exception {
    assertEquals(Migrator.getMaxVersion("com.zenretor.db.migrations", "test"),
      Zenretor.dependencies.get(PropertyStore.class).loadCurrentSchemaVersion());
    assertEquals(31, json.readTree(call("GET", "/admin/features", admin, null).body()).size());
    HttpResponse<String> events = call("GET", "/admin/events", admin, null);
    assertTrue(events.body().contains("zenretorStarted"), events.body());
  }

  /** Ping and health answer anyone, the admin page only a system administrator. */
  @Test
  void health() throws Exception {
    assertEquals("pong", call("GET", "/admin/ping", null, null).body());
    assertEquals(204, call("GET", "/admin/health", null, null).statusCode());
    String user = signUp("joe@x.example", "Joes").path("token").asText();
    assertEquals(401, call("GET", "/admin", user, null).statusCode());
    HttpResponse<String> page = call("GET", "/admin", admin, null);
    assertEquals(200, page.statusCode(), page.body());
    assertTrue(page.body().contains("/api/v1/ping"), page.body());
  }

  /** An organization and a user are found, renamed, disabled and enabled; a registration is resent and deleted. */
  @Test
  void organizationsAndUsers() throws Exception {
    JsonNode login = signUp("kim@x.example", "Kims");
    String orgId = login.path("organizations").path(0).path("id").asText();
    String userId = login.path("user").path("id").asText();
    assertEquals(404, call("GET", "/admin/organizations/5f0000000000000000000000", admin, null).statusCode());
    assertEquals(200, call("GET", "/admin/organizations?query=Kims", admin, null).statusCode());
    assertEquals("Kim Co", json.readTree(call("PUT", "/admin/organizations/" + orgId, admin, "{\"name\":\"Kim Co\"}").body()).path("name").asText());
    assertEquals(204, call("POST", "/admin/organizations/" + orgId + "/disable", admin, null).statusCode());
    assertTrue(json.readTree(call("GET", "/admin/organizations/" + orgId, admin, null).body()).path("disabled").asBoolean());
    assertEquals(204, call("POST", "/admin/organizations/" + orgId + "/enable", admin, null).statusCode());

    assertEquals(200, call("GET", "/admin/users?query=kim", admin, null).statusCode());
    assertEquals(204, call("POST", "/admin/users/" + userId + "/disable", admin, null).statusCode());
    assertEquals(401, call("POST", "/users/login", null, "{\"emailAddress\":\"kim@x.example\",\"password\":\"secret\"}").statusCode());
    assertEquals(204, call("POST", "/admin/users/" + userId + "/enable", admin, null).statusCode());
    HttpResponse<String> relogin = call("POST", "/users/login", null, "{\"emailAddress\":\"kim@x.example\",\"password\":\"secret\"}");
    assertEquals(200, relogin.statusCode());

    assertEquals(200, call("POST", "/registrations", null, "{\"emailAddress\":\"new@x.example\",\"firstName\":\"N\",\"lastName\":\"W\"}").statusCode());
    JsonNode registrations = json.readTree(call("GET", "/admin/registrations", admin, null).body());
    String registrationId = null;
    for (JsonNode registration : registrations) {
      if ("new@x.example".equals(registration.path("user").path("emailAddress").asText())) {
        registrationId = registration.path("id").asText();
      }
    }
    assertEquals(204, call("POST", "/admin/registrations/" + registrationId + "/resend", admin, null).statusCode());
    assertEquals(204, call("DELETE", "/admin/registrations/" + registrationId, admin, null).statusCode());
    assertEquals(404, call("GET", "/admin/registrations/" + registrationId, admin, null).statusCode());

    assertEquals(400, call("POST", "/admin/users/" + userId + "/leave", admin, "{\"organizationId\":\"" + orgId + "\"}").statusCode());
    String licenseInfo = MemberJobsTest.generatorInfo(json.readTree(call("GET", "/" + login.path("organizations").path(0).path("key").asText()
      + "/info/licenses", json.readTree(relogin.body()).path("token").asText(), null).body()));
    HttpResponse<String> invited = call("POST", "/admin/organizations/" + orgId + "/invitations", admin, "{\"emailAddress\":\"ivy@x.example\",\"licenseInfo\":\"" + licenseInfo + "\"}");
    assertEquals(200, invited.statusCode(), invited.body());
    assertEquals(204, call("POST", "/admin/organizations/" + orgId + "/invitations/ivy@x.example/resend", admin, null).statusCode());
    assertEquals(204, call("DELETE", "/admin/organizations/" + orgId + "/invitations/ivy@x.example", admin, null).statusCode());
    assertEquals(404, call("POST", "/admin/organizations/" + orgId + "/invitations/ivy@x.example/resend", admin, null).statusCode());

    HttpResponse<String> systemUser = call("POST", "/zenvolor/systemUser", admin, "{\"emailAddress\":\"bot@x.example\",\"firstName\":\"Bot\",\"token\":\"bottoken123\"}");
    assertEquals(200, systemUser.statusCode(), systemUser.body());
    HttpResponse<String> joined = call("POST", "/admin/systemUsers/" + json.readTree(systemUser.body()).path("id").asText() + "/organizations/" + orgId, admin, null);
    assertEquals(200, joined.statusCode(), joined.body());
  }

  /** A system user activates the OEM edition of an organization and creates a user there, who gets an OEM licence. */
  @Test
  void systemUserCreatesUser() throws Exception {
    JsonNode login = signUp("sam@x.example", "Sams");
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    String systemUserId = json.readTree(call("POST", "/zenvolor/systemUser", admin, "{\"emailAddress\":\"oem@x.example\",\"token\":\"oemtoken123\"}").body()).path("id").asText();
    call("POST", "/admin/systemUsers/" + systemUserId + "/organizations/" + login.path("organizations").path(0).path("id").asText(), admin, null);
    assertEquals(200, call("POST", org + "/licenseProfiles/oem-zenvolor", "oemtoken123", null).statusCode());
    HttpResponse<String> created = call("POST", org + "/users", "oemtoken123", "{\"emailAddress\":\"uma@x.example\",\"firstName\":\"Uma\"}");
    assertEquals(200, created.statusCode(), created.body());
    assertTrue(call("GET", org + "/licenses", login.path("token").asText(), null).body().contains("\"oem-zenvolor\""));
  }

  /** Licences are made for an organization; a purchase stays an open order with expiring licences until it is completed. */
  @Test
  void licencesAndPurchaseOrders() throws Exception {
    JsonNode login = signUp("lea@x.example", "Leas");
    String orgId = login.path("organizations").path(0).path("id").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    assertEquals(400, call("POST", "/admin/licenses", admin, "{\"organizationId\":\"" + orgId + "\",\"type\":\"professional\"}").statusCode());
    HttpResponse<String> created = call("POST", "/admin/licenses", admin, "{\"organizationId\":\"" + orgId + "\",\"type\":\"professional\",\"number\":2}");
    assertEquals(200, created.statusCode(), created.body());
    String licenseId = json.readTree(created.body()).path(0).path("id").asText();
    assertEquals(200, call("GET", "/admin/licenses/" + licenseId, admin, null).statusCode());
    assertEquals(204, call("DELETE", "/admin/licenses/" + licenseId, admin, null).statusCode());
    assertEquals(404, call("GET", "/admin/licenses/" + licenseId, admin, null).statusCode());
    assertEquals(200, call("GET", "/admin/licenseProfiles", admin, null).statusCode());
    HttpResponse<String> generator = call("POST", "/admin/generators", admin, "{\"organizationId\":\"" + orgId + "\",\"type\":\"professional\"}");
    assertEquals(200, generator.statusCode(), generator.body());
    assertEquals(204, call("PUT", "/admin/organizations/" + orgId + "/packages/exampleauthor", admin, null).statusCode());
    assertTrue(call("GET", "/admin/generators/" + json.readTree(generator.body()).path("id").asText(), admin, null).body().contains("exampleauthor"));

    String token = login.path("token").asText();
    assertEquals(204, call("POST", org + "/purchase", token, "{\"licenseType\":\"enterprise\",\"count\":3,\"billingType\":\"credit\"}").statusCode());
    JsonNode order = json.readTree(call("GET", "/admin/purchase?organizationId=" + orgId, admin, null).body()).path(0);
    assertFalse(order.has("completed"), order.toString());
    assertEquals(204, call("POST", "/admin/purchase/" + order.path("id").asText() + "/complete", admin, null).statusCode());
    assertEquals(400, call("POST", "/admin/purchase/" + order.path("id").asText() + "/complete", admin, null).statusCode());
    JsonNode bought = json.readTree(call("GET", "/admin/licenses/" + order.path("licenseIds").path(0).asText(), admin, null).body());
    assertFalse(bought.has("expirationDate"), bought.toString());

    assertEquals(204, call("POST", org + "/purchase", token, "{\"licenseType\":\"professional\",\"count\":3,\"billingType\":\"debit\"}").statusCode());
    JsonNode rejected = json.readTree(call("GET", "/admin/purchase?organizationId=" + orgId, admin, null).body()).path(0);
    assertEquals("professional", rejected.path("licenseType").asText(), rejected.toString());
    assertEquals(204, call("POST", "/admin/purchase/" + rejected.path("id").asText() + "/reject", admin, null).statusCode());
    assertEquals(404, call("GET", "/admin/licenses/" + rejected.path("licenseIds").path(0).asText(), admin, null).statusCode());
  }

  /** A member sends feedback, which a system administrator reads. */
  @Test
  void feedback() throws Exception {
    JsonNode login = signUp("fay@x.example", "Fays");
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    assertEquals(400, call("POST", org + "/feedback", login.path("token").asText(), "{\"message\":\"Nice\"}").statusCode());
    HttpResponse<String> feedback = call("POST", org + "/feedback", login.path("token").asText(), "{\"subject\":\"Hi\",\"message\":\"Nice\"}");
    assertEquals(204, feedback.statusCode(), feedback.body());
    String id = json.readTree(call("GET", "/admin/feedback?organizationId=" + login.path("organizations").path(0).path("id").asText(), admin, null).body()).path(0).path("id").asText();
    assertEquals("Nice", json.readTree(call("GET", "/admin/feedback/" + id, admin, null).body()).path("message").asText());
  }

  /** Request logs and release notes (which the about page shows). */
  @Test
  void logsAndReleaseNotes() throws Exception {
    assertEquals(200, call("GET", "/admin/logs?pagesize=5", admin, null).statusCode());
    assertEquals(200, call("GET", "/admin/systemconfiguration", admin, null).statusCode());
    assertEquals(400, call("POST", "/admin/releasenotes", admin, "{\"title\":\"No version\"}").statusCode());
    HttpResponse<String> note = call("POST", "/admin/releasenotes", admin, "{\"title\":\"New\",\"version\":\"9.1\",\"releaseDate\":\"2026-12-01T00:00:00\"}");
    assertEquals(200, note.statusCode(), note.body());
    String id = json.readTree(note.body()).path("id").asText();
    assertEquals("9.2", json.readTree(call("PUT", "/admin/releasenotes/" + id, admin, "{\"version\":\"9.2\"}").body()).path("version").asText());
    assertTrue(call("GET", "/about", admin, null).body().contains("9.2"));
    assertEquals(204, call("DELETE", "/admin/releasenotes/" + id, admin, null).statusCode());
    assertEquals(404, call("GET", "/admin/releasenotes/" + id, admin, null).statusCode());
  }

  /** The request log finds a request by its status code and by a time range, the longest first. */
  @Test
  void requestLogFilters() throws Exception {
    String id = "5f00000000000000000000ab";
    assertEquals(404, call("GET", "/admin/organizations/" + id, admin, null).statusCode());
    JsonNode notFound = json.readTree(call("GET", "/admin/logs?pagesize=100&statusCode=404", admin, null).body());
    assertTrue(notFound.toString().contains(id) && notFound.findValuesAsText("statusCode").stream().allMatch("404"::equals), notFound.toString());
    LocalDateTime now = LocalDateTime.now();
    JsonNode range = json.readTree(call("GET", "/admin/logs?pagesize=100&sort=dur&after=" + now.minusMinutes(1) + "&before=" + now.plusMinutes(1), admin, null).body());
    assertTrue(range.toString().contains(id), range.toString());
    assertTrue(range.path(0).path("duration").asLong() >= range.path(range.size() - 1).path("duration").asLong(), range.toString());
    assertEquals(0, json.readTree(call("GET", "/admin/logs?before=2000-01-01T00:00:00", admin, null).body()).size());
  }

  /** The licence-expiry reminder mails the admins of an organization whose licence ends within ten days. */
  @Test
  void licenceExpiryReminder() throws Exception {
    JsonNode login = signUp("rex@x.example", "Rexs");
    String orgId = login.path("organizations").path(0).path("id").asText();
    Zenretor.db.getCollection("licenses").update(new BasicDBObject("organizationId", new org.bson.types.ObjectId(orgId)),
      new BasicDBObject("$set", new BasicDBObject("expirationDate", java.sql.Date.valueOf(LocalDate.now().plusDays(3)))), false, true);
    int before = MockMailService.mails.size();
    assertTrue(((TestJobExecutor) Zenretor.dependencies.get(JobExecutor.class)).executeOneJobOfType(LicenseExpirationReminderJob.class));
    assertTrue(MockMailService.mails.subList(before, MockMailService.mails.size()).stream()
      .anyMatch(mail -> mail.to.toString().contains("rex@x.example")));
  }

  /** The old-job clean-up deletes jobs done more than a week ago. */
  @Test
  void oldJobCleanUp() throws Exception {
    Zenretor.db.getCollection("jobs").insert(new BasicDBObject("type", "licenseExpirationReminder")
      .append("done", new Date(System.currentTimeMillis() - 14L * 24 * 3600 * 1000)));
    assertTrue(((TestJobExecutor) Zenretor.dependencies.get(JobExecutor.class)).executeOneJobOfType(DeleteOldJobsJob.class));
    assertEquals(0, Zenretor.db.getCollection("jobs").count(new BasicDBObject("done", new BasicDBObject("$type", "date"))));
  }
}
