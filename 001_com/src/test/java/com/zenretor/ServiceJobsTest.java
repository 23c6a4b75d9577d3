package com.zenretor;

import static com.zenretor.AccountJobsTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.mail.MockMailService;
import com.zenretor.stubs.CloudStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service accounts over OAuth, external actions, Salesforce types, Salesforce outbound messages, the
 * companion editor's sign-in and the Salesforce, Google and Box activities, against the cloud stand-in.
 */
class ServiceJobsTest {

  static TestServer server;
  static CloudStandIn cloud = new CloudStandIn();
  static String cloudUrl;
  static HttpClient http = HttpClient.newHttpClient();
  static ObjectMapper json = new ObjectMapper();

  @BeforeAll
  static void start() throws Exception {
    cloudUrl = "http://127.0.0.1:" + cloud.start(0);
    Path secrets = Files.createTempFile("google-secrets", ".json");
    Files.writeString(secrets, "{\"web\":{\"client_id\":\"gid\",\"client_secret\":\"gsecret\",\"auth_uri\":\"" + cloudUrl
      + "/o/oauth2/auth\",\"token_uri\":\"" + cloudUrl + "/token\"}}");
    server = new TestServer();
    server.properties.put("zenretor.salesforce.client.id", "sfid");
    server.properties.put("zenretor.salesforce.client.secret", "sfsecret");
    server.properties.put("zenretor.salesforce.login.url", cloudUrl);
    server.properties.put("zenretor.google.application.name", "Test");
    server.properties.put("zenretor.google.secrets.location", secrets.toString());
    server.properties.put("zenretor.google.authorize.url", cloudUrl + "/o/oauth2/auth");
    server.properties.put("zenretor.google.token.url", cloudUrl + "/token");
    server.properties.put("zenretor.google.api.url", cloudUrl + "/");
    server.properties.put("zenretor.google.cloudprint.url", cloudUrl + "/cloudprint");
    server.properties.put("zenretor.google.spreadsheets.url", cloudUrl + "/feeds");
    server.properties.put("zenretor.box.client.id", "boxid");
    server.properties.put("zenretor.box.client.secret", "boxsecret");
    server.properties.put("zenretor.box.authorize.url", cloudUrl + "/api/oauth2/authorize");
    server.properties.put("zenretor.box.api.url", cloudUrl);
    server.properties.put("zenretor.box.upload.url", cloudUrl);
    String editor = "zenretor.com.zenretor.model.service.zenvolor.ZenvolorAuthenticationProvider.";
    server.properties.put(editor + "serviceBaseUrl", cloudUrl);
    server.properties.put(editor + "clientId", "editorid");
    server.properties.put(editor + "clientSecret", "ZWRpdG9yLXNlY3JldA");
    server.start(0);
    AccountJobsTest.server = server;
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
    cloud.stop();
  }

  /** Salesforce and Google accounts are connected through the authorize page and the callback. */
  @Test
  void connectAccounts() throws Exception {
    User ann = signUp("sf-ann@x.example");
    JsonNode salesforce = connect(ann, "salesforce", "ann@sf.example", null);
    assertEquals("ann@sf.example", salesforce.path("email").asText(), salesforce.toString());
    JsonNode google = connect(ann, "googleDrive", "ann@gmail.example", null);
    assertEquals("ann@gmail.example", google.path("email").asText(), google.toString());
  }

  /** An unknown state is refused before any account is touched. */
  @Test
  void callbackWithUnknownState() throws Exception {
    HttpResponse<String> callback = call("GET", "/oauth_callback?state=nope&code=x", null, null);
    assertEquals(400, callback.statusCode(), callback.body());
  }

  /** An expired access token is refreshed; a revoked grant flags the account and mails its user, who authorizes it again. */
  @Test
  void refreshAndReauthorize() throws Exception {
    User cy = signUp("sf-cy@x.example");
    String account = connect(cy, "salesforce", "cy@sf.example", null).path("id").asText();
    String allTypes = "/" + cy.org + "/services/salesforce/" + account + "/types/non-stored/all";
    cloud.expireAccessTokens();
    assertEquals(200, call("GET", allTypes, cy.token, null).statusCode());

    cloud.revoke("cy@sf.example");
    call("GET", allTypes, cy.token, null);
    assertTrue(MockMailService.mails.stream().anyMatch(mail -> mail.to.contains("sf-cy@x.example")
      && mail.subject.equals("Reauthorize Salesforce account")));
    String accountPath = "/" + cy.org + "/services/salesforce/accounts/" + account;
    assertTrue(json.readTree(call("GET", accountPath, cy.token, null).body()).path("needsAuthorization").asBoolean());

    assertEquals(account, connect(cy, "salesforce", "cy@sf.example", account).path("id").asText());
    assertTrue(json.readTree(call("GET", accountPath, cy.token, null).body()).path("needsAuthorization").isMissingNode());
    assertEquals(200, call("GET", allTypes, cy.token, null).statusCode());
  }

  /** The companion editor's sign-in: its id token names a user of the program, who gets a token; a wrong state is refused. */
  @Test
  void companionEditorLogin() throws Exception {
    signUp("ed@x.example");
    HttpResponse<String> start = call("POST", "/login/zenvolor", null, "{}");
    assertEquals(200, start.statusCode(), start.body());
    JsonNode login = json.readTree(start.body());
    HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(login.path("authenticationUrl").asText()
      + "&email=ed@x.example")).build(), HttpResponse.BodyHandlers.ofString());
    String location = page.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith(server.getBaseUrl() + "/login/callback/zenvolor?"), location);
    String query = location.substring(location.indexOf('?'));
    String reference = "{\"stateReference\":\"" + login.path("stateReference").asText() + "\"}";

    assertEquals(401, call("PUT", "/login/zenvolor" + query.replace("state=", "state=x"), null, reference).statusCode());
    HttpResponse<String> callback = call("PUT", "/login/zenvolor" + query, null, reference);
    assertEquals(200, callback.statusCode(), callback.body());
    String token = json.readTree(callback.body()).path("token").asText();
    assertEquals(200, call("GET", "/about", token, null).statusCode());
  }

  /** A Salesforce outbound message starts a case of the workflow whose trigger names its descriptor, once per message id. */
  @Test
  void outboundMessageStartsCase() throws Exception {
    User dee = signUp("sf-dee@x.example");
    String org = "/" + dee.org;
    HttpResponse<String> descriptor = call("POST", org + "/triggerDescriptors", dee.token,
      "{\"type\":\"salesforceMessageDescriptor\",\"name\":\"New lead\"}");
    assertEquals(200, descriptor.statusCode(), descriptor.body());
    String descriptorId = json.readTree(descriptor.body()).path("id").asText();
    HttpResponse<String> workflow = call("POST", org + "/workflows", dee.token, "{\"name\":\"Leads\",\"trigger\":{\"type\":"
      + "\"salesforceMessage\",\"descriptorId\":\"" + descriptorId + "\"},\"activities\":[{\"type\":\"userTask\",\"id\":\"call\",\"name\":\"Call\"}]}");
    assertEquals(200, workflow.statusCode(), workflow.body());
    String workflowId = json.readTree(workflow.body()).path("id").asText();
    HttpResponse<String> published = call("POST", org + "/workflows/" + workflowId + "/versions", dee.token, "{\"commitMessage\":\"v1\"}");
    assertEquals(200, published.statusCode(), published.body());

    String organizationId = json.readTree(call("GET", org, dee.token, null).body()).path("id").asText();
    String notify = "/" + organizationId + "/salesforce/notify/";
    String message = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
      + "<notifications xmlns=\"http://soap.sforce.com/2005/09/outbound\"><OrganizationId>00D000000000001</OrganizationId>"
      + "<Notification><Id>04l000000000001</Id><sObject xmlns:sf=\"urn:sobject.enterprise.soap.sforce.com\">"
      + "<sf:Id>00Q000000000001</sf:Id><sf:LastName>Lee</sf:LastName></sObject></Notification></notifications></soapenv:Body></soapenv:Envelope>";
    for (int i = 0; i < 2; i++) {
      HttpResponse<String> ack = call("POST", notify + descriptorId, null, message);
      assertTrue(ack.body().contains("<ns3:Ack>true</ns3:Ack>"), ack.body());
    }
    assertTrue(call("POST", notify + organizationId, null, message).body().contains("<ns3:Ack>true</ns3:Ack>"));
    JsonNode cases = json.readTree(call("GET", org + "/cases?editorWorkflowId=" + workflowId, dee.token, null).body());
    assertEquals(1, cases.path("result").size(), cases.toString());
  }

  /** A Salesforce object type becomes a stored type descriptor with its fields, and leaves the non-stored list. */
  @Test
  void salesforceTypes() throws Exception {
    User bo = signUp("sf-bo@x.example");
    String account = connect(bo, "salesforce", "bo@sf.example", null).path("id").asText();
    assertEquals(201, salesforce("POST", "bo@sf.example", "/sobjects/Invoice__c", "{\"Name\":\"INV-1\",\"Amount__c\":12.5}").statusCode());
    String types = "/" + bo.org + "/services/salesforce/" + account + "/types";

    HttpResponse<String> nonStored = call("GET", types + "/non-stored/all", bo.token, null);
    assertEquals(200, nonStored.statusCode(), nonStored.body());
    assertEquals("Invoice__c", json.readTree(nonStored.body()).path(0).path("externalType").asText(), nonStored.body());

    HttpResponse<String> stored = call("POST", types, bo.token, "{\"externalType\":\"Invoice__c\",\"creatable\":true}");
    assertEquals(200, stored.statusCode(), stored.body());
    assertTrue(stored.body().contains("\"Amount__c\""), stored.body());
    String typeId = json.readTree(stored.body()).path("id").asText();
    HttpResponse<String> read = call("GET", types + "/stored/" + typeId, bo.token, null);
    assertEquals("Invoice__c", json.readTree(read.body()).path("externalType").asText(), read.body());
    assertEquals("[ ] ", call("GET", types + "/non-stored/all", bo.token, null).body().replaceAll("\\s+", " "));

    assertEquals(404, call("GET", "/" + bo.org + "/services/salesforce/" + typeId + "/types/non-stored/all", bo.token, null).statusCode());
  }

  /** The Salesforce activities in a row: create a record, update it, read it into a variable (shown by a task), delete it. */
  @Test
  void salesforceActivities() throws Exception {
    User eve = signUp("sf-eve@x.example");
    String account = connect(eve, "salesforce", "eve@sf.example", null).path("id").asText();
    salesforce("POST", "eve@sf.example", "/sobjects/Invoice__c", "{\"Name\":\"INV-1\",\"Amount__c\":1}");
    String typeId = ok(call("POST", "/" + eve.org + "/services/salesforce/" + account + "/types", eve.token,
      "{\"externalType\":\"Invoice__c\"}")).path("id").asText();
    String sf = "\"accountId\":\"" + account + "\",\"typeId\":\"" + typeId + "\"";
    String workflowId = publish(eve, "{\"name\":\"Invoices\",\"variables\":[{\"id\":\"recId\",\"type\":{\"type\":\"text\"}},{\"id\":\"rec\"}],"
      + "\"activities\":[{\"type\":\"sfWriteRecord\",\"id\":\"w\"," + sf + ",\"inputs\":{\"Name\":{\"binding\":{\"value\":\"INV-2\","
      + "\"type\":{\"type\":\"text\"}}}},\"outputs\":{\"createdRecordId\":\"recId\"}},"
      + "{\"type\":\"sfUpdateRecord\",\"id\":\"u\"," + sf + ",\"recordsId\":{\"expression\":\"recId\"},"
      + "\"inputs\":{\"Amount__c\":{\"binding\":{\"value\":42,\"type\":{\"type\":\"number\"}}}},\"outputs\":{}},"
      + "{\"type\":\"sfReadRecord\",\"id\":\"r\"," + sf + ",\"recordsId\":{\"expression\":\"recId\"},\"outputs\":{\"record\":\"rec\"}},"
      + "{\"type\":\"userTask\",\"id\":\"look\",\"name\":\"Look\",\"assigneeId\":{\"expression\":\"case.creator\"},\"form\":{\"fields\":["
      + "{\"id\":\"i\",\"readOnly\":true,\"binding\":{\"expression\":\"recId\"}},{\"id\":\"r\",\"readOnly\":true,\"binding\":{\"expression\":\"rec\"}}]}},"
      + "{\"type\":\"sfDeleteRecord\",\"id\":\"d\"," + sf + ",\"recordsId\":{\"expression\":\"recId\"}}],"
      + "\"transitions\":[{\"fromId\":\"w\",\"toId\":\"u\"},{\"fromId\":\"u\",\"toId\":\"r\"},{\"fromId\":\"r\",\"toId\":\"look\"},"
      + "{\"fromId\":\"look\",\"toId\":\"d\"}]}");
    String caseId = ok(call("POST", "/" + eve.org + "/cases", eve.token, "{\"name\":\"Bill\",\"triggerInstance\":{\"sourceWorkflowId\":\""
      + workflowId + "\"}}")).path("id").asText();
    JsonNode tasks = ok(call("GET", "/" + eve.org + "/cases/" + caseId + "/tasks?completed=false", eve.token, null));
    String taskId = tasks.path(0).path("id").asText();
    JsonNode task = ok(call("GET", "/" + eve.org + "/tasks/" + taskId, eve.token, null));
    String recordId = task.path("form").path("fields").path(0).path("value").asText();
    JsonNode record = json.readTree(salesforce("GET", "eve@sf.example", "/sobjects/Invoice__c/" + recordId, null).body());
    assertEquals("INV-2", record.path("Name").asText(), task.toString());
    assertEquals(42, record.path("Amount__c").asInt(), record.toString());
    assertTrue(task.path("form").path("fields").path(1).toString().contains("42"), task.toString());

    ok(call("POST", "/" + eve.org + "/tasks/" + taskId + "/complete", eve.token, "[]"));
    assertEquals(404, salesforce("GET", "eve@sf.example", "/sobjects/Invoice__c/" + recordId, null).statusCode());
  }

  /** Box upload: a document the case wrote goes into a folder named after the case, in the user's Box account. */
  @Test
  void boxUpload() throws Exception {
    User flo = signUp("box-flo@x.example");
    String account = connect(flo, "box", "flo@box.example", null).path("id").asText();
    String caseId = runFileActivity(flo, "{\"type\":\"boxFileUpload\",\"id\":\"up\",\"accountId\":\"" + account + "\","
      + "\"folderNameTemplate\":\"Case {{case.name}}\",\"fileIds\":[{\"expression\":\"doc\"}]}");
    JsonNode root = json.readTree(cloud("GET", "flo@box.example", "/2.0/folders/0/items", null).body());
    assertEquals("Case Bill", root.path("entries").path(0).path("name").asText(), root.toString() + caseId);
    JsonNode folder = json.readTree(cloud("GET", "flo@box.example", "/2.0/folders/" + root.path("entries").path(0).path("id").asText() + "/items", null).body());
    assertEquals("Hello Bill", cloud("GET", "flo@box.example", "/download/" + folder.path("entries").path(0).path("id").asText(), null).body());
  }

  /** Google Drive upload: the document goes into a folder named after the case, in the user's Drive. */
  @Test
  void googleDriveUpload() throws Exception {
    User gus = signUp("g-gus@x.example");
    String account = connect(gus, "googleDrive", "gus@gmail.example", null).path("id").asText();
    runFileActivity(gus, "{\"type\":\"googleDriveFileUpload\",\"id\":\"up\",\"accountId\":\"" + account + "\","
      + "\"folderNameTemplate\":\"Case {{case.name}}\",\"fileIds\":[{\"expression\":\"doc\"}]}");
    JsonNode files = json.readTree(cloud("GET", "gus@gmail.example", "/drive/v2/files", null).body()).path("items");
    String folderId = null;
    String fileId = null;
    for (JsonNode file : files) {
      if (file.path("title").asText().equals("Case Bill")) {
        folderId = file.path("id").asText();
      } else {
        fileId = file.path("id").asText();
        assertEquals(folderId, file.path("parents").path(0).path("id").asText(), files.toString());
      }
    }
    assertEquals("Hello Bill", cloud("GET", "gus@gmail.example", "/download/" + fileId, null).body(), files.toString());
  }

  /** Google Calendar: the calendar is picked from the account's options; the case's summary and times make the event. */
  @Test
  void googleCalendarEvent() throws Exception {
    User ida = signUp("g-ida@x.example");
    String account = connect(ida, "googleDrive", "ida@gmail.example", null).path("id").asText();
    JsonNode calendars = ok(call("GET", "/" + ida.org + "/services/googleDrive/accounts/" + account + "/options/calendars", ida.token, null));
    String calendarId = calendars.path(0).path("id").asText();
    String date = "{\"type\":\"date\",\"kind\":\"datetime\"}";
    String workflowId = publish(ida, "{\"name\":\"Meetings\",\"trigger\":{\"type\":\"form\",\"form\":{\"fields\":["
      + "{\"id\":\"s\",\"type\":" + date + ",\"binding\":{\"expression\":\"start\"}},{\"id\":\"e\",\"type\":" + date
      + ",\"binding\":{\"expression\":\"end\"}},{\"id\":\"t\",\"type\":{\"type\":\"text\"},\"binding\":{\"expression\":\"summary\"}}]}},"
      + "\"variables\":[{\"id\":\"start\",\"type\":" + date + "},{\"id\":\"end\",\"type\":" + date + "},{\"id\":\"summary\",\"type\":{\"type\":\"text\"}}],"
      + "\"activities\":[{\"type\":\"googleAddCalendarEvent\",\"id\":\"cal\",\"accountId\":\"" + account + "\",\"configuration\":{\"calendarId\":\""
      + calendarId + "\"},\"eventSummary\":{\"expression\":\"summary\"},\"startDate\":{\"expression\":\"start\"},\"endDate\":{\"expression\":\"end\"}}]}");
    ok(call("POST", "/" + ida.org + "/cases", ida.token, "{\"name\":\"Kick-off\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + workflowId
      + "\",\"data\":{\"s\":{\"value\":\"2027-01-05T10:00:00\"},\"e\":{\"value\":\"2027-01-05T11:00:00\"},\"t\":{\"value\":\"Kick-off\"}}}}"));
    JsonNode events = json.readTree(cloud("GET", "ida@gmail.example", "/calendar/v3/calendars/" + calendarId + "/events", null).body());
    assertEquals("Kick-off", events.path("items").path(0).path("summary").asText(), events.toString());
  }

  /** Google Cloud Print: the printer is picked from the account's options; the document is printed twice. */
  @Test
  void googleCloudPrint() throws Exception {
    User jo = signUp("g-jo@x.example");
    String account = connect(jo, "googleDrive", "jo@gmail.example", null).path("id").asText();
    cloud("POST", "jo@gmail.example", "/cloudprint/register?name=Office", null);
    JsonNode printers = ok(call("GET", "/" + jo.org + "/services/googleDrive/accounts/" + account + "/options/printers", jo.token, null));
    assertEquals("Office", printers.path(0).path("name").asText(), printers.toString());
    runFileActivity(jo, "{\"type\":\"googleCloudPrint\",\"id\":\"print\",\"accountId\":\"" + account + "\",\"configuration\":{\"printer\":\""
      + printers.path(0).path("id").asText() + "\",\"copies\":2},\"fileIds\":[{\"expression\":\"doc\"}]}");
    JsonNode jobs = json.readTree(cloud("GET", "jo@gmail.example", "/cloudprint/jobs", null).body()).path("jobs");
    assertEquals(1, jobs.size(), jobs.toString());
    assertTrue(jobs.path(0).path("ticket").asText().contains("\"copies\": 2"), jobs.toString());
  }

  /** Google Sheets: a row with the case's values goes under the given headers of a spreadsheet in the user's Drive. */
  @Test
  void googleSheetsRow() throws Exception {
    User kim = signUp("g-kim@x.example");
    String account = connect(kim, "googleDrive", "kim@gmail.example", null).path("id").asText();
    String sheet = json.readTree(cloud("POST", "kim@gmail.example", "/drive/v2/files",
      "{\"title\":\"Log\",\"mimeType\":\"application/vnd.google-apps.spreadsheet\"}").body()).path("id").asText();
    cloud("POST", "kim@gmail.example", "/feeds/cells/" + sheet + "/od6/private/full", "<entry xmlns=\"http://www.w3.org/2005/Atom\" "
      + "xmlns:gs=\"http://schemas.google.com/spreadsheets/2006\"><gs:cell row=\"1\" col=\"1\" inputValue=\"Name\"/></entry>");
    runFileActivity(kim, "{\"type\":\"googleDriveAddRow\",\"id\":\"row\",\"accountId\":\"" + account + "\",\"spreadsheetId\":\"" + sheet
      + "\",\"worksheetId\":\"od6\",\"inputs\":{\"who\":{\"binding\":{\"value\":\"Bill\",\"type\":{\"type\":\"text\"},"
      + "\"metadata\":{\"header\":\"Name\",\"columnindex\":1}}}}}");
    String cells = cloud("GET", "kim@gmail.example", "/feeds/cells/" + sheet + "/od6/private/full", null).body();
    assertTrue(cells.contains("row=\"2\" col=\"1\" inputValue=\"Bill\""), cells);
  }

  /** Change state: the companion editor is told of the action, locks and ends it, and the case goes on. */
  @Test
  void changeStateCallback() throws Exception {
    User hal = signUp("ed-hal@x.example");
    String org = "/" + hal.org;
    ok(call("POST", org + "/services/zenvolor/accounts", hal.token, "{\"type\":\"zenvolor\",\"baseUrl\":\"" + cloudUrl + "\"}"));
    String caseId = runFileActivity(hal, "{\"type\":\"changeState\",\"id\":\"cs\"}");
    assertEquals(0, ok(call("GET", org + "/cases/" + caseId + "/tasks?completed=false", hal.token, null)).size());
    JsonNode notices = json.readTree(cloud("GET", "hal@x.example", "/p/zenretor-action", null).body());
    JsonNode notice = notices.path(notices.size() - 1);
    assertEquals(caseId, notice.path("caseId").asText(), notices.toString());
    assertEquals("changeState", notice.path("actionKey").asText());

    String actions = org + "/services/zenvolor/actionInstances/";
    String actionId = ok(call("POST", actions + "lock", hal.token, "{\"actionKey\":\"changeState\"}")).path("id").asText();
    assertEquals(404, call("POST", actions + "lock", hal.token, "{\"actionKey\":\"changeState\"}").statusCode());
    ok(call("POST", actions + actionId + "/end", hal.token, "{}"));
    assertEquals("Look", ok(call("GET", org + "/cases/" + caseId + "/tasks?completed=false", hal.token, null)).path(0).path("name").asText());
  }

  /** Starts a case "Bill" of a workflow writing a text document "doc", then running the given activity, then a user task; returns the case id. */
  static String runFileActivity(User user, String activity) throws Exception {
    String workflowId = publish(user, "{\"name\":\"Files\",\"variables\":[{\"id\":\"doc\",\"type\":{\"type\":\"fileId\"}}],"
      + "\"activities\":[{\"type\":\"documentTask\",\"id\":\"write\",\"text\":\"Hello {{case.name}}\",\"documentName\":\"hello\","
      + "\"format\":\"text/plain; charset=utf-8\",\"properties\":{\"outputFile\":\"doc\"}}," + activity + ","
      + "{\"type\":\"userTask\",\"id\":\"look\",\"name\":\"Look\",\"assigneeId\":{\"expression\":\"case.creator\"}}],"
      + "\"transitions\":[{\"fromId\":\"write\",\"toId\":\"" + json.readTree(activity).path("id").asText() + "\"},"
      + "{\"fromId\":\"" + json.readTree(activity).path("id").asText() + "\",\"toId\":\"look\"}]}");
    return ok(call("POST", "/" + user.org + "/cases", user.token, "{\"name\":\"Bill\",\"triggerInstance\":{\"sourceWorkflowId\":\""
      + workflowId + "\"}}")).path("id").asText();
  }

  /** Calls the stand-in as the given address (as a hand at the cloud service would). */
  static HttpResponse<String> cloud(String method, String address, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(cloudUrl + path)).header("Authorization", "Bearer " + cloudToken("/services/oauth2", address))
      .header("Content-Type", "application/json")
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  /** Calls the stand-in's Salesforce API as the given address (as a seeding or checking hand at Salesforce would). */
  static HttpResponse<String> salesforce(String method, String address, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(cloudUrl + "/services/data/v34.0" + path))
      .header("Authorization", "Bearer " + cloudToken("/services/oauth2", address)).header("Content-Type", "application/json")
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  static String publish(User user, String workflow) throws Exception {
    String id = ok(call("POST", "/" + user.org + "/workflows", user.token, workflow)).path("id").asText();
    ok(call("POST", "/" + user.org + "/workflows/" + id + "/versions", user.token, "{\"commitMessage\":\"v1\"}"));
    return id;
  }

  static JsonNode ok(HttpResponse<String> response) throws Exception {
    assertEquals(2, response.statusCode() / 100, response.body());
    return response.body().isEmpty() ? json.nullNode() : json.readTree(response.body());
  }

  /** A code from the stand-in's authorize page swapped for an access token, as the service's own client would. */
  static String cloudToken(String oauthPath, String address) throws Exception {
    HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(cloudUrl + oauthPath
      + "/authorize?redirect_uri=http://localhost/cb&email=" + address)).build(), HttpResponse.BodyHandlers.ofString());
    String code = page.headers().firstValue("Location").orElseThrow().replaceAll(".*code=([^&]+).*", "$1");
    HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create(cloudUrl + oauthPath + "/token"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code)).build(), HttpResponse.BodyHandlers.ofString());
    return json.readTree(token.body()).path("access_token").asText();
  }

  record User(String token, String org) {
  }

  /** Connects (or with an account id authorizes again) an account of the service for the user with the given address at the stand-in; returns it. */
  static JsonNode connect(User user, String serviceKey, String address, String accountId) throws Exception {
    HttpResponse<String> start = call("POST", "/" + user.org + "/services/oauth/start", user.token,
      "{\"serviceKey\":\"" + serviceKey + "\",\"path\":\"/services\"" + (accountId != null ? ",\"accountId\":\"" + accountId + "\"" : "") + "}");
    assertEquals(200, start.statusCode(), start.body());
    String authorize = json.readTree(start.body()).path("authorizationUrl").asText();
    HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(authorize + "&email=" + address)).build(),
      HttpResponse.BodyHandlers.ofString());
    assertEquals(302, page.statusCode(), page.body());
    String location = page.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith(server.getBaseUrl() + "/api/v1/oauth_callback?"), location);
    HttpResponse<String> callback = call("GET", location.substring(location.indexOf("/oauth_callback")), null, null);
    assertEquals(200, callback.statusCode(), callback.body());
    HttpResponse<String> accounts = call("GET", "/" + user.org + "/services/" + serviceKey + "/accounts", user.token, null);
    assertEquals(200, accounts.statusCode(), accounts.body());
    JsonNode list = json.readTree(accounts.body());
    return list.path(list.size() - 1);
  }

  /** Signs up and activates a user with an organization of its own. */
  static User signUp(String mailAddress) throws Exception {
    JsonNode login = AccountJobsTest.signUp(mailAddress, "Org");
    return new User(login.path("token").asText(), login.path("organizations").path(0).path("key").asText());
  }
}
