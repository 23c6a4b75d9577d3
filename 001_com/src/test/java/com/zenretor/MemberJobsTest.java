package com.zenretor;

import static com.zenretor.AccountJobsTest.call;
import static com.zenretor.AccountJobsTest.json;
import static com.zenretor.AccountJobsTest.signUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.mail.MockMailService;
import com.zenretor.model.Email;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Profile, member, group and licence jobs through the HTTP API of the program started by {@link TestServer}. */
class MemberJobsTest {

  @BeforeAll
  static void start() throws Exception {
    AccountJobsTest.start();
  }

  @AfterAll
  static void stop() throws Exception {
    AccountJobsTest.stop();
  }

  /** The own profile is patched, a picture is uploaded and read back, preferences are saved, about is read. */
  @Test
  void ownProfile() throws Exception {
    JsonNode login = signUp("pia@x.example", "Pias");
    String token = login.path("token").asText();
    String userId = login.path("user").path("id").asText();
    String org = login.path("organizations").path(0).path("key").asText();

    HttpResponse<String> updated = call("PUT", "/users/" + userId, token, "{\"firstName\":\"Pia\"}");
    assertEquals(200, updated.statusCode(), updated.body());
    assertEquals("Pia", json.readTree(updated.body()).path("firstName").asText());
    assertEquals(401, call("PUT", "/users/5f0000000000000000000000", token, "{\"firstName\":\"X\"}").statusCode());

    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    String boundary = "b0undary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Authorization\"\r\n\r\n" + token + "\r\n--" + boundary
      + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes());
    body.write(png.toByteArray());
    body.write(("\r\n--" + boundary + "--\r\n").getBytes());
    HttpResponse<String> upload = AccountJobsTest.http.send(HttpRequest.newBuilder(URI.create(AccountJobsTest.server.getBaseUrl()
      + "/api/v1/users/" + userId + "/picture")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
      .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, upload.statusCode(), upload.body());
    HttpResponse<byte[]> picture = AccountJobsTest.http.send(HttpRequest.newBuilder(URI.create(AccountJobsTest.server.getBaseUrl()
      + "/api/v1/" + org + "/users/" + userId + "/picture?token=" + token)).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, picture.statusCode());
    assertEquals(168, ImageIO.read(new java.io.ByteArrayInputStream(picture.body())).getWidth());

    HttpResponse<String> preferences = call("PUT", "/" + org + "/users/" + userId + "/preferences", token, "{\"lastWorkspace\":\"" + org + "\"}");
    assertEquals(200, preferences.statusCode(), preferences.body());
    HttpResponse<String> about = call("GET", "/about", token, null);
    assertEquals(200, about.statusCode(), about.body());
  }

  /** An admin invites a new address, the invitee activates and is listed, then leaves; a second is removed. */
  @Test
  void membersAndInvitations() throws Exception {
    JsonNode login = signUp("max@x.example", "Maxs");
    String token = login.path("token").asText();
    String org = login.path("organizations").path(0).path("key").asText();
    String orgId = login.path("organizations").path(0).path("id").asText();

    String licenseInfo = generatorInfo(json.readTree(call("GET", "/" + org + "/info/licenses", token, null).body()));
    assertEquals(400, call("POST", "/" + org + "/users", token, "{\"emailAddress\":\"eve@x.example\"}").statusCode());
    HttpResponse<String> invited = call("POST", "/" + org + "/users", token, "{\"emailAddress\":\"eve@x.example\",\"licenseInfo\":\"" + licenseInfo + "\"}");
    assertEquals(200, invited.statusCode(), invited.body());
    assertEquals(204, call("POST", "/" + org + "/invitations/eve@x.example/resend", token, null).statusCode());
    JsonNode eve = activate("eve@x.example");
    String eveId = eve.path("user").path("id").asText();
    assertEquals(org, eve.path("organizations").path(0).path("key").asText());

    HttpResponse<String> users = call("GET", "/" + org + "/users", token, null);
    assertEquals(200, users.statusCode(), users.body());
    assertEquals(2, json.readTree(users.body()).size());
    HttpResponse<String> left = call("POST", "/" + org + "/users/" + eveId + "/leave", eve.path("token").asText(), "{\"organizationId\":\"" + orgId + "\"}");
    assertEquals(204, left.statusCode(), left.body());
    assertEquals(1, json.readTree(call("GET", "/" + org + "/users", token, null).body()).size());

    String rayId = json.readTree(call("POST", "/" + org + "/users", token, "{\"emailAddress\":\"ray@x.example\",\"licenseInfo\":\"" + licenseInfo + "\"}").body()).path("id").asText();
    activate("ray@x.example");
    rayId = json.readTree(call("GET", "/" + org + "/users?emailAddress=ray@x.example", token, null).body()).path(0).path("id").asText();
    String caseId = json.readTree(call("POST", "/" + org + "/cases", token, "{\"name\":\"Ray\"}").body()).path("id").asText();
    List<String> rayTasks = new ArrayList<>();
    for (String name : Arrays.asList("One", "Two")) {
      HttpResponse<String> task = call("POST", "/" + org + "/tasks", token, "{\"caseId\":\"" + caseId + "\",\"name\":\"" + name + "\",\"assigneeId\":\"" + rayId + "\"}");
      assertEquals(rayId, json.readTree(task.body()).path("assigneeId").asText(), task.body());
      rayTasks.add(json.readTree(task.body()).path("id").asText());
    }
    assertEquals(204, call("DELETE", "/" + org + "/users/" + rayId, token, null).statusCode());
    assertEquals(1, json.readTree(call("GET", "/" + org + "/users", token, null).body()).size());
    for (String taskId : rayTasks) {
      JsonNode assignee = json.readTree(call("GET", "/" + org + "/tasks/" + taskId, token, null).body()).path("assigneeId");
      assertTrue(assignee.isMissingNode() || assignee.isNull(), taskId + " still assigned to " + assignee);
    }
  }

  /** A group is created, renamed, gets a member, lists it, loses it and is deleted. */
  @Test
  void groups() throws Exception {
    JsonNode login = signUp("gus@x.example", "Gus");
    String token = login.path("token").asText();
    String userId = login.path("user").path("id").asText();
    String groups = "/" + login.path("organizations").path(0).path("key").asText() + "/groups";

    assertEquals(400, call("POST", groups, token, "{\"name\":\"X\",\"userIds\":[\"5f0000000000000000000000\"]}").statusCode());
    HttpResponse<String> created = call("POST", groups, token, "{\"name\":\"Sales\"}");
    assertEquals(200, created.statusCode(), created.body());
    String group = groups + "/" + json.readTree(created.body()).path("id").asText();
    assertEquals("Sold", json.readTree(call("PUT", group, token, "{\"name\":\"Sold\"}").body()).path("name").asText());
    assertEquals(200, call("POST", group + "/members", token, "{\"id\":\"" + userId + "\"}").statusCode());
    assertEquals(userId, json.readTree(call("GET", group + "/members", token, null).body()).path(0).path("id").asText());
    assertEquals(1, json.readTree(call("GET", groups, token, null).body()).size());
    assertEquals(204, call("DELETE", group + "/members/" + userId, token, null).statusCode());
    assertEquals(0, json.readTree(call("GET", group + "/members", token, null).body()).size());
    assertEquals(204, call("DELETE", group, token, null).statusCode());
    assertEquals(404, call("GET", group, token, null).statusCode());
  }

  /** The trial licences are listed, a purchase makes an open order; a user whose licence is gone gets 402. */
  @Test
  void licencesAndPurchase() throws Exception {
    JsonNode login = signUp("lou@x.example", "Lous");
    String token = login.path("token").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();

    HttpResponse<String> licenses = call("GET", org + "/licenses", token, null);
    assertEquals(200, licenses.statusCode(), licenses.body());
    JsonNode license = json.readTree(licenses.body()).path(0);
    assertEquals("enterprise", license.path("type").asText());
    assertEquals(200, call("GET", org + "/licenses/" + license.path("id").asText(), token, null).statusCode());
    assertEquals(400, call("POST", org + "/licenseProfiles/oem-zenvolor", token, null).statusCode());
    HttpResponse<String> info = call("GET", org + "/info/licenses", token, null);
    assertEquals(200, info.statusCode(), info.body());

    assertEquals(400, call("POST", org + "/purchase", token, "{\"licenseType\":\"system\",\"count\":1,\"billingType\":\"quote\"}").statusCode());
    HttpResponse<String> purchase = call("POST", org + "/purchase", token, "{\"licenseType\":\"professional\",\"count\":2,\"billingType\":\"quote\"}");
    assertEquals(204, purchase.statusCode(), purchase.body());
    assertTrue(MockMailService.mails.stream().anyMatch(mail -> mail.subject != null && mail.subject.contains("quote request")));


    // an invitee keeps a professional licence: an enterprise feature gives 403, and without any licence 402
    assertEquals(200, call("POST", org + "/users", token, "{\"emailAddress\":\"ida@x.example\",\"licenseInfo\":\"professional\"}").statusCode());
    JsonNode ida = activate("ida@x.example");
    String idaToken = ida.path("token").asText();
    assertEquals(200, call("GET", org + "/zapier/descriptors/", idaToken, null).statusCode());
    unassign(org, token, ida.path("user").path("id").asText(), "enterprise");
    assertEquals(403, call("GET", org + "/zapier/descriptors/", idaToken, null).statusCode());
    unassign(org, token, ida.path("user").path("id").asText(), "professional");
    assertEquals(402, call("GET", org + "/features", idaToken, null).statusCode());
  }

  /** A developer purchase activates the developer edition at once; its licence goes to the only member. */
  @Test
  void developerPurchase() throws Exception {
    JsonNode login = signUp("dev@x.example", "Devs");
    String token = login.path("token").asText();
    String org = "/" + login.path("organizations").path(0).path("key").asText();
    HttpResponse<String> purchase = call("POST", org + "/purchase", token, "{\"licenseType\":\"developer\",\"billingType\":\"quote\"}");
    assertEquals(204, purchase.statusCode(), purchase.body());
    assertEquals("dev", json.readTree(call("GET", org, token, null).body()).path("licenseProfileIds").path(1).asText());
    JsonNode license = json.readTree(call("GET", org + "/licenses", token, null).body()).path(1);
    assertEquals("developer", license.path("type").asText(), license.toString());
    assertEquals(login.path("user").path("id").asText(), license.path("userId").asText());
  }

  /** The composite licence info ("+type;pkg+pkg;dd-MM-yyyy") of the first generator in the list. */
  static String generatorInfo(JsonNode infos) {
    for (JsonNode info : infos) {
      if (info.path("isGenerator").asBoolean()) {
        String date = info.path("expirationDate").asText();
        return "+" + info.path("type").asText() + ";" + String.join("+", json.convertValue(info.path("packages"), String[].class))
          + ";" + date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
      }
    }
    return null;
  }

  /** Takes the user's licences of the type away. */
  static void unassign(String org, String token, String userId, String type) throws Exception {
    for (JsonNode license : json.readTree(call("GET", org + "/licenses", token, null).body())) {
      if (userId.equals(license.path("userId").asText()) && type.equals(license.path("type").asText())) {
        // a generated licence is released (204), a bought one keeps no user (200)
        assertTrue(call("PUT", org + "/licenses/" + license.path("id").asText(), token, "{\"userId\":null}").statusCode() < 300);
      }
    }
  }

  /** Activates the registration from the last invitation mail to the address and returns the login response. */
  static JsonNode activate(String mailAddress) throws Exception {
    String code = null;
    for (Email mail : MockMailService.mails) {
      Matcher link = AccountJobsTest.REGISTRATION_LINK.matcher(mail.bodyText == null ? "" : mail.bodyText);
      if (mail.to.contains(mailAddress) && link.find()) {
        code = link.group(1);
      }
    }
    HttpResponse<String> activation = call("POST", "/registrations/" + code + "/activate", null,
      "{\"password\":\"secret\",\"firstName\":\"Eve\",\"lastName\":\"Ng\",\"timeZone\":\"Europe/Berlin\",\"language\":\"en\"}");
    assertEquals(200, activation.statusCode(), activation.body());
    return json.readTree(activation.body());
  }
}
