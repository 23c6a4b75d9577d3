package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.mail.MockMailService;
import com.zenretor.model.Email;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.zenretor.model.timer.TestJobExecutor;
import com.zenvolor.dmn.DmnContext;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRule;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.collections.MapOfSets;
import com.zenvolor.util.json.JacksonUtil;
import com.zenretor.workflow.impl.util.Time;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Workflow, case and task jobs through the HTTP API of the program started by {@link TestServer}. */
class WorkflowJobsTest {

  static final Pattern REGISTRATION_LINK = Pattern.compile("/registration/([a-zA-Z0-9]+)");

  /** A form trigger binding "amount", a user task, and a gateway sending big amounts to a second task. */
  static final String EXPENSE = "{\"name\":\"Expense\",\"enableCases\":true,"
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
  static String userId;

  @BeforeAll
  static void start() throws Exception {
    server = new TestServer().start(0);
    JsonNode login = signUp("wf@x.example", "Flows");
    token = login.path("token").asText();
    userId = login.path("user").path("id").asText();
    org = "/" + login.path("organizations").path(0).path("key").asText();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** Publish, start two cases, complete their tasks; only the big amount reaches "Boss". */
  @Test
  void publishStartAndComplete() throws Exception {
    String workflowId = publish(EXPENSE);
    assertEquals("Amount", ok(call("GET", org + "/workflows/" + workflowId + "/startForm", null)).path("fields").path(0).path("name").asText());
    assertEquals(404, call("POST", org + "/cases", "{\"triggerInstance\":{\"sourceWorkflowId\":\"" + org.substring(1) + "\"}}").statusCode());
    String small = startCase(workflowId, 50);
    String big = startCase(workflowId, 500);
    String check = openTask(small, "Check");
    assertEquals(400, call("PUT", org + "/tasks/" + check + "/form/fields/o", "{\"id\":\"x\",\"value\":true}").statusCode());
    assertEquals(true, ok(call("PUT", org + "/tasks/" + check + "/form/fields/o", "{\"value\":true}")).path("value").asBoolean());
    complete(check, "[]");
    assertEquals(404, call("POST", org + "/tasks/" + small + "/complete", "[]").statusCode());
    complete(openTask(big, "Check"), "[{\"id\":\"o\",\"value\":true}]");
    assertEquals(0, tasks(small, false).size());
    assertEquals("Boss", tasks(big, false).path(0).path("name").asText());
  }

  /** Parallel gateways: a split into two user tasks and a join; the third task appears once, after both are completed. */
  @Test
  void parallelSplitAndJoin() throws Exception {
    String task = "{\"type\":\"userTask\",\"id\":\"%s\",\"name\":\"%s\",\"assigneeId\":{\"expression\":\"case.creator\"}}";
    String caseId = startCase(publish("{\"name\":\"Both\",\"activities\":[{\"type\":\"parallelGateway\",\"id\":\"fork\"},"
      + String.format(task, "a", "A") + "," + String.format(task, "b", "B") + ",{\"type\":\"parallelGateway\",\"id\":\"join\"},"
      + String.format(task, "c", "C") + "],\"transitions\":[{\"fromId\":\"fork\",\"toId\":\"a\"},{\"fromId\":\"fork\",\"toId\":\"b\"},"
      + "{\"fromId\":\"a\",\"toId\":\"join\"},{\"fromId\":\"b\",\"toId\":\"join\"},{\"fromId\":\"join\",\"toId\":\"c\"}]}"), 1);
    JsonNode open = tasks(caseId, false);
    assertEquals(2, open.size(), open.toString());
    complete(open.path(0).path("id").asText(), "[]");
    assertEquals(1, tasks(caseId, false).size());
    complete(open.path(1).path("id").asText(), "[]");
    open = tasks(caseId, false);
    assertEquals(1, open.size(), open.toString());
    assertEquals("C", open.path(0).path("name").asText());
  }

  /** Edit under the lock, publish two versions, then make the older one the head again. */
  @Test
  void editLockAndVersions() throws Exception {
    String id = ok(call("POST", org + "/workflows", "{\"name\":\"Draft\"}")).path("id").asText();
    ok(call("POST", org + "/workflows/" + id + "/unlock", null));
    JsonNode locked = ok(call("POST", org + "/workflows/" + id + "/lock", null));
    ObjectNode edited = ((ObjectNode) json.readTree(EXPENSE)).put("id", id).put("name", "Claims")
      .put("ownerId", locked.path("ownerId").asText()).set("lastUpdated", locked.path("lastUpdated"));
    assertEquals("Claims", ok(call("PUT", org + "/workflows/" + id, edited.toString())).path("name").asText());
    ok(call("POST", org + "/workflows/" + id + "/versions", "{\"commitMessage\":\"v1\"}"));
    ok(call("POST", org + "/workflows/" + id + "/versions", "{\"commitMessage\":\"v2\"}"));
    JsonNode versions = ok(call("GET", org + "/workflows/" + id + "/versions", null));
    assertEquals(2, versions.size(), versions.toString());
    String older = versions.path(0).path("commitMessage").asText().equals("v1") ? versions.path(0).path("id").asText() : versions.path(1).path("id").asText();
    String head = ok(call("POST", org + "/workflows/" + id + "/versions/" + older + "/publish", null)).path("id").asText();
    assertEquals(3, ok(call("GET", org + "/workflows/" + id + "/versions", null)).size());
    assertEquals(400, call("POST", org + "/workflows/" + id + "/versions/" + head + "/publish", null).statusCode());
  }

  /** An ad-hoc case with a task that is updated, completed, reopened and deleted. */
  @Test
  void adHocCaseAndTasks() throws Exception {
    String caseId = ok(call("POST", org + "/cases", "{\"name\":\"Party\"}")).path("id").asText();
    assertEquals(400, call("POST", org + "/tasks", "{\"name\":\"No case\"}").statusCode());
    String taskId = ok(call("POST", org + "/tasks", "{\"caseId\":\"" + caseId + "\",\"name\":\"Buy cake\"}")).path("id").asText();
    assertEquals("Buy cakes", ok(call("PUT", org + "/tasks/" + taskId, "{\"name\":\"Buy cakes\"}")).path("name").asText());
    complete(taskId, "[]");
    assertEquals(1, tasks(caseId, true).size());
    ok(call("POST", org + "/tasks/" + taskId + "/reopen", null));
    assertEquals(taskId, ok(call("GET", org + "/tasks?involvement=iStarted", null)).path(0).path("id").asText());
    ok(call("DELETE", org + "/tasks/" + taskId, null));
    assertEquals(404, call("GET", org + "/tasks/" + taskId, null).statusCode());
  }

  /** List, read, rename, cancel and delete a case of a workflow. */
  @Test
  void manageCases() throws Exception {
    String workflowId = publish(EXPENSE);
    String caseId = startCase(workflowId, 5);
    assertEquals(caseId, ok(call("GET", org + "/cases?editorWorkflowId=" + workflowId, null)).path("result").path(0).path("id").asText());
    assertEquals("Hotel", ok(call("PUT", org + "/cases/" + caseId, "{\"name\":\"Hotel\"}")).path("name").asText());
    assertTrue(ok(call("POST", org + "/cases/" + caseId + "/cancel", "{\"reason\":\"no budget\"}")).path("canceled").asBoolean());
    assertEquals(0, tasks(caseId, false).size());
    ok(call("DELETE", org + "/cases/" + caseId, null));
    assertEquals(404, call("GET", org + "/cases/" + caseId, null).statusCode());
  }

  /** A comment and a reply go into the case journal next to the case's own events. */
  @Test
  void commentsAndJournal() throws Exception {
    String caseId = ok(call("POST", org + "/cases", "{\"name\":\"Talk\"}")).path("id").asText();
    String commentId = ok(call("POST", org + "/cases/" + caseId + "/events", "{\"type\":\"commentAdd\",\"message\":\"hi\"}")).path("id").asText();
    ok(call("POST", org + "/cases/" + caseId + "/events/" + commentId, "{\"type\":\"commentAdd\",\"message\":\"ho\"}"));
    JsonNode events = ok(call("GET", org + "/cases/" + caseId + "/events", null));
    assertTrue(events.toString().contains("\"hi\"") && events.toString().contains("caseCreate"), events.toString());
    assertEquals("hi", ok(call("GET", org + "/cases/" + caseId + "/events/" + commentId, null)).path("message").asText());
  }

  /** A workflow goes out and back in as JSON, as BPMN and as BPMN with DMN. */
  @Test
  void importAndExport() throws Exception {
    String id = publish(EXPENSE);
    String exported = call("GET", org + "/workflows/" + id + "/export/json", null).body();
    assertEquals("Expense", ok(call("POST", org + "/workflows/import/json", exported)).path("name").asText());
    String bpmn = call("GET", org + "/workflows/" + id + "/export/bpmn/", null).body();
    assertTrue(bpmn.contains("userTask"), bpmn);
    JsonNode imported = ok(call("POST", org + "/workflows/import/bpmn", bpmn));
    assertEquals(3, imported.path("editorWorkflow").path("activities").size(), imported.toString());
    assertTrue(imported.path("editorWorkflow").path("enableCases").asBoolean(), imported.toString());
    String bpmnDmn = call("GET", org + "/workflows/" + id + "/export/bpmndmn/", null).body();
    assertEquals(3, ok(call("POST", org + "/workflows/import/bpmndmn", bpmnDmn)).path("activities").size());
  }

  /** A workflow whose diagram has shapes but no edges is imported. */
  @Test
  void importDiagramWithoutEdges() throws Exception {
    assertEquals("Single", ok(call("POST", org + "/workflows/import/json", "{\"name\":\"Single\","
      + "\"activities\":[{\"type\":\"userTask\",\"id\":\"t\",\"name\":\"T\"}],"
      + "\"diagram\":{\"canvas\":{\"id\":\"c\",\"children\":[{\"id\":\"s\",\"elementId\":\"t\"}]}}}")).path("name").asText());
  }

  /** Data mapper, email task and document task (TXT) in a row; a last user task shows the variables they set. */
  @Test
  void mapMailAndDocument() throws Exception {
    String workflowId = publish("{\"name\":\"Letter\","
      + "\"trigger\":{\"type\":\"form\",\"form\":{\"fields\":[{\"id\":\"a\",\"type\":{\"type\":\"number\"},\"binding\":{\"expression\":\"amount\"}}]}},"
      + "\"variables\":[{\"id\":\"amount\",\"type\":{\"type\":\"number\"}},{\"id\":\"copy\",\"type\":{\"type\":\"number\"}},"
      + "{\"id\":\"doc\",\"type\":{\"type\":\"fileId\"}},{\"id\":\"word\",\"type\":{\"type\":\"fileId\"}}],"
      + "\"activities\":[{\"type\":\"dataMapper\",\"id\":\"map\",\"mappings\":[{\"left\":{\"expression\":\"amount\"},\"right\":{\"expression\":\"copy\"}}]},"
      + "{\"type\":\"emailTask\",\"id\":\"mail\",\"toEmailAddresses\":[{\"value\":\"boss@x.example\"}],\"subject\":\"Amount {{copy}}\",\"bodyText\":\"Pay\"},"
      + "{\"type\":\"documentTask\",\"id\":\"write\",\"text\":\"Sum {{amount}}\",\"documentName\":\"sum\",\"format\":\"text/plain; charset=utf-8\","
      + "\"properties\":{\"outputFile\":\"doc\"}},{\"type\":\"documentTask\",\"id\":\"docx\",\"text\":\"Sum {{amount}}\","
      + "\"documentName\":\"sum\",\"properties\":{\"outputFile\":\"word\"}},"
      + "{\"type\":\"userTask\",\"id\":\"look\",\"name\":\"Look\",\"assigneeId\":{\"expression\":\"case.creator\"},\"form\":{\"fields\":["
      + "{\"id\":\"c\",\"readOnly\":true,\"binding\":{\"expression\":\"copy\"}},{\"id\":\"d\",\"readOnly\":true,\"binding\":{\"expression\":\"doc\"}},"
      + "{\"id\":\"w\",\"readOnly\":true,\"binding\":{\"expression\":\"word\"}}]}}],"
      + "\"transitions\":[{\"fromId\":\"map\",\"toId\":\"mail\"},{\"fromId\":\"mail\",\"toId\":\"write\"},{\"fromId\":\"write\",\"toId\":\"docx\"},{\"fromId\":\"docx\",\"toId\":\"look\"}]}");
    String caseId = startCase(workflowId, 7);
    JsonNode task = ok(call("GET", org + "/tasks/" + openTask(caseId, "Look"), null));
    assertEquals(7, task.path("form").path("fields").path(0).path("value").asInt(), task.toString());
    String fileId = task.path("form").path("fields").path(1).path("value").asText();
    assertEquals("Sum 7", call("GET", org + "/files/" + fileId + "/stream", null).body());
    String docx = task.path("form").path("fields").path(2).path("value").asText();
    assertTrue(call("GET", org + "/files/" + docx + "/stream", null).body().startsWith("PK"));
    assertTrue(MockMailService.mails.stream().anyMatch(mail -> "Amount 7".equals(mail.subject) && mail.to.contains("boss@x.example")));
  }

  /** Document task (DOCX) on a numbered list holding a numbered sublist that holds a bulleted one. */
  @Test
  void documentWithNestedLists() throws Exception {
    String workflowId = publish("{\"name\":\"Outline\",\"variables\":[{\"id\":\"word\",\"type\":{\"type\":\"fileId\"}}],"
      + "\"activities\":[{\"type\":\"documentTask\",\"id\":\"docx\",\"text\":\"1. A\\n    1. B\\n        - C\\n2. D\\n\","
      + "\"documentName\":\"outline\",\"properties\":{\"outputFile\":\"word\"}},"
      + "{\"type\":\"userTask\",\"id\":\"look\",\"name\":\"Look\",\"assigneeId\":{\"expression\":\"case.creator\"},"
      + "\"form\":{\"fields\":[{\"id\":\"w\",\"readOnly\":true,\"binding\":{\"expression\":\"word\"}}]}}],"
      + "\"transitions\":[{\"fromId\":\"docx\",\"toId\":\"look\"}]}");
    JsonNode task = ok(call("GET", org + "/tasks/" + openTask(startCase(workflowId, 1), "Look"), null));
    String docx = task.path("form").path("fields").path(0).path("value").asText();
    assertTrue(call("GET", org + "/files/" + docx + "/stream", null).body().startsWith("PK"), task.toString());
  }

  /** Sub-process: the parent waits for the called workflow's user task, then its output (500) sends it to "Boss". */
  @Test
  void subProcess() throws Exception {
    String called = publish("{\"name\":\"Inner\",\"variables\":[{\"id\":\"n\",\"type\":{\"type\":\"number\"}},{\"id\":\"m\",\"type\":{\"type\":\"number\"}}],"
      + "\"activities\":[{\"type\":\"userTask\",\"id\":\"in\",\"name\":\"Inner\",\"assigneeId\":{\"expression\":\"case.creator\"}},"
      + "{\"type\":\"dataMapper\",\"id\":\"map\",\"mappings\":[{\"left\":{\"expression\":\"n\"},\"right\":{\"expression\":\"m\"}}]}],"
      + "\"transitions\":[{\"fromId\":\"in\",\"toId\":\"map\"}]}");
    String caller = publish(EXPENSE.replace("{\"type\":\"userTask\",\"id\":\"check\"", "{\"type\":\"productSubProcess\",\"id\":\"sub\",\"subWorkflowSourceId\":\""
      + called + "\",\"inputs\":{\"n\":{\"binding\":{\"value\":500,\"type\":{\"type\":\"number\"}}}},\"outputs\":{\"m\":\"amount\"}},"
      + "{\"type\":\"userTask\",\"id\":\"check\"").replace("\"fromId\":\"check\"", "\"fromId\":\"sub\",\"toId\":\"check\"},{\"fromId\":\"check\""));
    String caseId = startCase(caller, 30);
    assertEquals(0, tasks(caseId, false).size());
    JsonNode inner = ok(call("GET", org + "/cases?editorWorkflowId=" + called, null)).path("result").path(0);
    complete(openTask(inner.path("id").asText(), "Inner"), "[]");
    complete(openTask(caseId, "Check"), "[]");
    assertEquals("Boss", tasks(caseId, false).path(0).path("name").asText());
  }

  /** Timer, time trigger, reminders and escalation through the job executor, with the clock moved ahead. */
  @Test
  void timersAndReminders() throws Exception {
    String timed = publish("{\"name\":\"Timed\",\"trigger\":{\"type\":\"time\",\"repeat\":{\"type\":\"daily\",\"atHour\":6,\"atMinute\":0}},"
      + "\"activities\":[{\"type\":\"intermediateTimerEvent\",\"id\":\"wait\",\"executionTime\":{\"type\":\"after\",\"duration\":1,\"durationUnit\":\"hours\"}},"
      + "{\"type\":\"userTask\",\"id\":\"late\",\"name\":\"Late\",\"assigneeId\":{\"expression\":\"case.creator\"},"
      + "\"reminder\":{\"type\":\"after\",\"duration\":1,\"durationUnit\":\"days\"},\"escalate\":{\"type\":\"after\",\"duration\":2,\"durationUnit\":\"days\"},"
      + "\"escalateToIds\":[{\"value\":\"" + userId + "\",\"type\":{\"type\":\"user\"}}]}],"
      + "\"transitions\":[{\"fromId\":\"wait\",\"toId\":\"late\"}]}");
    LocalDateTime start = LocalDateTime.now();
    runJobs(start.plusDays(1));
    JsonNode cases = ok(call("GET", org + "/cases?editorWorkflowId=" + timed, null)).path("result");
    assertEquals(1, cases.size(), cases.toString());
    String caseId = cases.path(0).path("id").asText();
    assertEquals(0, tasks(caseId, false).size());
    runJobs(start.plusDays(1).plusHours(2));
    assertEquals("Late", tasks(caseId, false).path(0).path("name").asText());
    ok(call("PUT", org + "/cases/" + caseId, "{\"dueDate\":\"" + start.plusDays(3) + "\"}"));
    int mails = MockMailService.mails.size();
    runJobs(start.plusDays(5));
    runJobs(start.plusDays(5).plusHours(1));
    // the task reminder, the escalation, and the case reminder (one day before the due date) for the open task
    assertEquals(3, MockMailService.mails.size() - mails);
    assertTrue(ok(call("GET", org + "/cases/" + caseId + "/events", null)).toString().contains("\"escalate\""));
  }

  /** A daily time trigger at 00:30 in the organization's zone (Europe/Berlin), the day before in UTC, starts one case a day. */
  @Test
  void timeTriggerAfterMidnightInOrganizationZone() throws Exception {
    String early = publish("{\"name\":\"Early\",\"trigger\":{\"type\":\"time\",\"repeat\":{\"type\":\"daily\",\"atHour\":0,\"atMinute\":30}},"
      + "\"activities\":[{\"type\":\"userTask\",\"id\":\"t\",\"name\":\"T\",\"assigneeId\":{\"expression\":\"case.creator\"}}]}");
    DateTime slot = DateTime.now(DateTimeZone.forID("Europe/Berlin")).withTime(0, 30, 0, 0);
    LocalDateTime at = (slot.isAfterNow() ? slot : slot.plusDays(1)).withZone(DateTimeZone.UTC).toLocalDateTime();
    runJobs(at);
    runJobs(at.plusMinutes(5));
    JsonNode cases = ok(call("GET", org + "/cases?editorWorkflowId=" + early, null)).path("result");
    assertEquals(1, cases.size(), cases.toString());
  }

  /** A daily time trigger that ends after two occurrences starts two cases, then stops. */
  @Test
  void timeTriggerEndsAfterOccurrences() throws Exception {
    String twice = publish("{\"name\":\"Twice\",\"trigger\":{\"type\":\"time\",\"repeat\":{\"type\":\"daily\",\"endOccurrences\":2}},"
      + "\"activities\":[{\"type\":\"userTask\",\"id\":\"t\",\"name\":\"T\",\"assigneeId\":{\"expression\":\"case.creator\"}}]}");
    LocalDateTime start = LocalDateTime.now();
    for (int day = 1; day <= 4; day++) {
      runJobs(start.plusDays(day));
    }
    JsonNode cases = ok(call("GET", org + "/cases?editorWorkflowId=" + twice, null)).path("result");
    assertEquals(2, cases.size(), cases.toString());
  }

  /** A monthly time trigger on the 31st, published in April, is due on the 30th and starts a case. */
  @Test
  void monthlyTimeTriggerOnTheThirtyFirst() throws Exception {
    Time.now = new LocalDateTime(LocalDateTime.now().getYear() - 1, 4, 10, 12, 0);
    String monthly;
    try {
      monthly = publish("{\"name\":\"Monthly\",\"trigger\":{\"type\":\"time\",\"repeat\":{\"type\":\"monthly\",\"dayOfMonth\":31}},"
        + "\"activities\":[{\"type\":\"userTask\",\"id\":\"t\",\"name\":\"T\",\"assigneeId\":{\"expression\":\"case.creator\"}}]}");
    } finally {
      Time.now = null;
    }
    runJobs(LocalDateTime.now());
    JsonNode cases = ok(call("GET", org + "/cases?editorWorkflowId=" + monthly, null)).path("result");
    assertEquals(1, cases.size(), cases.toString());
  }

  static void runJobs(LocalDateTime at) {
    TestJobExecutor executor = Zenretor.dependencies.get(TestJobExecutor.class);
    Time.now = at;
    try {
      for (int i = 0; i < 50 && executor.executeOneJob(); i++) {
      }
    } finally {
      Time.now = null;
    }
  }

  /** DMN rule task: the decision table "age < 18 gives 10, else 5" runs through the simulation service into a variable. */
  @Test
  void dmnRuleTask() throws Exception {
    ObjectNode rule = json.createObjectNode().put("type", "dmnRuleTask").put("id", "rule").put("decisionId", "discount")
      .put("jsonModel", JacksonUtil.toJSON(discountGraph()).toString());
    rule.set("inputs", json.readTree("{\"age\":{\"binding\":{\"expression\":\"amount\"}}}"));
    rule.set("outputs", json.readTree("{\"discount\":\"discount\"}"));
    String workflowId = publish("{\"name\":\"Rules\","
      + "\"trigger\":{\"type\":\"form\",\"form\":{\"fields\":[{\"id\":\"a\",\"type\":{\"type\":\"number\"},\"binding\":{\"expression\":\"amount\"}}]}},"
      + "\"variables\":[{\"id\":\"amount\",\"type\":{\"type\":\"number\"}},{\"id\":\"discount\",\"type\":{\"type\":\"number\"}}],"
      + "\"activities\":[" + rule + ",{\"type\":\"userTask\",\"id\":\"look\",\"name\":\"Look\",\"assigneeId\":{\"expression\":\"case.creator\"},"
      + "\"form\":{\"fields\":[{\"id\":\"d\",\"readOnly\":true,\"binding\":{\"expression\":\"discount\"}}]}}],"
      + "\"transitions\":[{\"fromId\":\"rule\",\"toId\":\"look\"}]}");
    String caseId = startCase(workflowId, 12);
    JsonNode task = ok(call("GET", org + "/tasks/" + openTask(caseId, "Look"), null));
    assertEquals(10, task.path("form").path("fields").path(0).path("value").asInt(), task.toString());
    JsonNode events = ok(call("GET", org + "/cases/" + caseId + "/events", null));
    assertTrue(events.toString().contains("\"dmnResult\":10"), events.toString());
  }

  static DmnDecisionRequirementsGraph discountGraph() {
    DmnDiagram diagram = new DmnDiagram();
    diagram.setId("d1");
    DmnItemDefinition age = new DmnItemDefinition();
    age.setId("age");
    age.setName("Age");
    age.setDataType(LiteralDataType.NUMBER);
    diagram.addNewInputData(age);
    DmnItemDefinition discount = new DmnItemDefinition();
    discount.setName("Discount");
    discount.setDataType(LiteralDataType.NUMBER);
    DmnDecisionTable table = new DmnDecisionTable();
    table.addInputClause(new DmnInputClause(table, new DmnReferenceExpression(diagram, "age"), "ageClause"));
    table.addOutputClause(new DmnOutputClause(discount, table, "discountClause"));
    for (ComparisonOperator operator : new ComparisonOperator[] {ComparisonOperator.LESS, ComparisonOperator.GREATER_OR_EQUAL}) {
      DmnRule rule = new DmnRule("r" + table.getRules().size(), table);
      table.addRule(rule);
      rule.addCondition(new DmnUnaryComparisonExpression(operator, new DmnSimpleLiteralExpression(LiteralDataType.NUMBER, 18)));
      rule.addConclusion(new DmnSimpleLiteralExpression(LiteralDataType.NUMBER, operator == ComparisonOperator.LESS ? 10 : 5));
    }
    diagram.addDecisionTable("discount", "Discount", table);
    diagram.getDecisionById("discount").beTopLevelDecision();
    MapOfSets<String, String> inputDataPerDecision = new MapOfSets<>();
    inputDataPerDecision.putAllToCorrectSet("discount", Arrays.asList("age"));
    diagram.setIncomingInputDataPerDecision(inputDataPerDecision);
    return DmnDecisionRequirementsGraph.from(diagram, new DmnContext(null, null));
  }

  /** A trigger descriptor is created, listed, renamed, shown unused, and deleted. */
  @Test
  void triggerDescriptors() throws Exception {
    String id = ok(call("POST", org + "/triggerDescriptors", "{\"type\":\"zenvolorMessageDescriptor\",\"name\":\"Approved\"}")).path("id").asText();
    assertEquals(id, ok(call("GET", org + "/triggerDescriptors", null)).path(0).path("id").asText());
    assertEquals("Done", ok(call("PUT", org + "/triggerDescriptors/" + id, "{\"type\":\"zenvolorMessageDescriptor\",\"name\":\"Done\"}")).path("name").asText());
    assertEquals(0, ok(call("GET", org + "/triggerDescriptor/" + id + "/usage", null)).path("editorWorkflows").size());
    ok(call("DELETE", org + "/triggerDescriptors/" + id, null));
    assertEquals(404, call("GET", org + "/triggerDescriptors/" + id, null).statusCode());
  }

  /** A connector reads its descriptor and choice options from an HTTP service on this machine, with its header. */
  @Test
  void connectors() throws Exception {
    HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> keys = new ArrayList<>();
    service.createContext("/", exchange -> {
      keys.add(exchange.getRequestHeaders().getFirst("X-Key"));
      byte[] body = (exchange.getRequestURI().getPath().endsWith("/options") ? "[{\"id\":\"c1\",\"name\":\"Ann\"}]"
        : "{\"key\":\"crm\",\"name\":\"CRM\",\"typeDescriptors\":[{\"key\":\"customer\",\"name\":\"Customer\",\"optionsAvailable\":true,"
        + "\"fields\":[{\"key\":\"name\",\"name\":\"Name\",\"type\":{\"type\":\"text\"}}]}]}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    service.start();
    try {
      assertEquals(400, call("POST", org + "/connectors", "{\"url\":\"no url\"}").statusCode());
      JsonNode connector = ok(call("POST", org + "/connectors", "{\"url\":\"http://127.0.0.1:" + service.getAddress().getPort()
        + "/crm\",\"authentication\":{\"type\":\"header\",\"name\":\"X-Key\",\"value\":\"k1\"}}"));
      assertEquals("CRM", connector.path("name").asText(), connector.toString());
      String id = connector.path("id").asText();
      String typeId = connector.path("connectorDescriptor").path("typeDescriptors").path(0).path("id").asText();
      assertTrue(ok(call("GET", org + "/typeDescriptors", null)).toString().contains("Customer"));
      assertEquals("Ann", ok(call("GET", org + "/connectorTypes/" + typeId + "/options", null)).path(0).path("name").asText());
      ok(call("POST", org + "/connectors/" + id + "/actions/reload", null));
      assertEquals(Arrays.asList("k1", "k1", "k1"), keys);
      assertEquals("Shop", ok(call("PUT", org + "/connectors/" + id, "{\"name\":\"Shop\"}")).path("name").asText());
      assertEquals(400, call("PUT", org + "/connectors/" + id, "{\"url\":\"no url\"}").statusCode());
      assertTrue(ok(call("GET", org + "/connectors/" + id, null)).path("url").asText().endsWith("/crm"));
      ok(call("DELETE", org + "/connectors/" + id, null));
      assertEquals(0, ok(call("GET", org + "/connectors", null)).size());
    } finally {
      service.stop(0);
    }
  }

  /** A change-state activity leaves an action instance; the worker locks and ends it, and the workflow goes on. */
  @Test
  void externalActionInstances() throws Exception {
    HttpServer editor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String> posts = new ArrayList<>();
    editor.createContext("/", exchange -> {
      posts.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    editor.start();
    ok(call("POST", org + "/services/zenvolor/accounts", "{\"type\":\"zenvolor\",\"baseUrl\":\"http://127.0.0.1:" + editor.getAddress().getPort() + "\"}"));
    String workflowId = publish("{\"name\":\"State\",\"activities\":[{\"type\":\"changeState\",\"id\":\"cs\",\"configuration\":{\"state\":\"approved\"}},"
      + "{\"type\":\"userTask\",\"id\":\"after\",\"name\":\"After\",\"assigneeId\":{\"expression\":\"case.creator\"}}],"
      + "\"transitions\":[{\"fromId\":\"cs\",\"toId\":\"after\"}]}");
    String caseId = ok(call("POST", org + "/cases", "{\"name\":\"S\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + workflowId + "\"}}")).path("id").asText();
    JsonNode instance = ok(call("POST", org + "/services/zenvolor/actionInstances/lock", "{\"actionKey\":\"changeState\"}"));
    assertEquals(caseId, instance.path("caseId").asText(), instance.toString());
    assertEquals(404, call("POST", org + "/services/zenvolor/actionInstances/lock", "{\"actionKey\":\"changeState\"}").statusCode());
    ok(call("POST", org + "/services/zenvolor/actionInstances/" + instance.path("id").asText() + "/end", "{}"));
    assertEquals("After", tasks(caseId, false).path(0).path("name").asText());
    runJobs(LocalDateTime.now());
    editor.stop(0);
    assertEquals(Arrays.asList("/p/zenretor-action"), posts);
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
    assertEquals(2, response.statusCode() / 100, response.body());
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

  /** Fixed ids: an email task mails a group's member and a user; a user task with a fixed assignee exports as BPMN. */
  @Test
  void fixedUsersAndGroups() throws Exception {
    String groupId = ok(call("POST", org + "/groups", "{\"name\":\"Team\"}")).path("id").asText();
    ok(call("POST", org + "/groups/" + groupId + "/members", "{\"id\":\"" + userId + "\"}"));
    String workflowId = publish("{\"name\":\"Fixed\",\"activities\":[{\"type\":\"emailTask\",\"id\":\"mail\",\"subject\":\"Team news\",\"bodyText\":\"Hi\","
      + "\"toGroupIds\":[{\"value\":\"" + groupId + "\"}],\"ccUserIds\":[{\"value\":\"" + userId + "\"}]},"
      + "{\"type\":\"userTask\",\"id\":\"do\",\"name\":\"Do\",\"assigneeId\":{\"value\":\"" + userId + "\"}}],"
      + "\"transitions\":[{\"fromId\":\"mail\",\"toId\":\"do\"}]}");
    ok(call("POST", org + "/cases", "{\"name\":\"F\",\"triggerInstance\":{\"sourceWorkflowId\":\"" + workflowId + "\"}}"));
    assertTrue(MockMailService.mails.stream().anyMatch(mail -> "Team news".equals(mail.subject)
      && mail.to.contains("Ann Lee <wf@x.example>") && mail.cc.contains("Ann Lee <wf@x.example>")));
    HttpResponse<String> bpmn = call("GET", org + "/workflows/" + workflowId + "/export/bpmn/", null);
    assertTrue(bpmn.statusCode() == 200 && bpmn.body().contains(userId), bpmn.body());
  }
}
