package com.zenretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.mail.Notifications;
import com.zenretor.model.Email;
import com.zenretor.model.Organization;
import com.zenretor.model.timer.TestJobExecutor;
import com.zenretor.model.timer.jobs.BatchNotificationsJob;
import com.zenretor.model.timer.jobs.EmailDebounceJob;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.workflow.impl.util.Time;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mail out through the real MailService to an SMTP server on this machine (GreenMail). */
class MailJobsTest {

  static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
  static TestServer server;
  static TestJobExecutor jobs;

  @BeforeAll
  static void start() throws Exception {
    smtp.start();
    server = WorkflowJobsTest.server = new TestServer();
    server.properties.put("zenretor.smtp.mock", "false");
    server.properties.put("zenretor.smtp.host", "127.0.0.1");
    server.properties.put("zenretor.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
    server.properties.put("zenretor.crash.report", "true");
    server.start(0);
    jobs = Zenretor.dependencies.get(TestJobExecutor.class);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
    smtp.stop();
  }

  /** A task assignment mail waits for the debounce job, which sends it; an invitation without a free licence sends none. */
  @Test
  void assignmentGoesOutDebounced() throws Exception {
    JsonNode ann = signUp("ann@mail.example", "Anns");
    logIn(ann);
    assertEquals(403, WorkflowJobsTest.call("POST", WorkflowJobsTest.org + "/users", "{\"emailAddress\":\"dan@mail.example\",\"licenseInfo\":\"enterprise\"}").statusCode());
    String caseId = WorkflowJobsTest.startCase(WorkflowJobsTest.publish(WorkflowJobsTest.EXPENSE), 3);
    String taskId = WorkflowJobsTest.openTask(caseId, "Check");
    WorkflowJobsTest.ok(WorkflowJobsTest.call("PUT", WorkflowJobsTest.org + "/tasks/" + taskId, "{\"assigneeId\":\"" + ann.path("user").path("id").asText() + "\"}"));

    // as when another user gives Ann the task
    Organization organization = Zenretor.dependencies.get(OrganizationStore.class).findByKey(WorkflowJobsTest.org.substring(1));
    Zenretor.dependencies.get(Notifications.class).sendTaskAssignmentNotification(
      Zenretor.dependencies.get(CaseStore.class).find(new ObjectId(caseId), organization.id),
      Zenretor.dependencies.get(TaskStore.class).findById(new ObjectId(taskId)), organization, null);
    assertEquals(1, mailsTo("ann@mail.example").size());

    jobs.executeAllJobsOfType(EmailDebounceJob.class);
    List<MimeMessage> mails = mailsTo("ann@mail.example");
    assertEquals(2, mails.size());
    assertEquals("Check", mails.get(1).getSubject());
    assertTrue(GreenMailUtil.getBody(mails.get(1)).contains("/task/" + taskId + "\r\n"), GreenMailUtil.getBody(mails.get(1)));
  }

  /** A comment mentioning a member sends that member a mail, after the debounce time, that quotes the comment. */
  @Test
  void mentionQuotesComment() throws Exception {
    logIn(signUp("gus@mail.example", "Guss"));
    String licenseInfo = MemberJobsTest.generatorInfo(WorkflowJobsTest.ok(WorkflowJobsTest.call("GET", WorkflowJobsTest.org + "/info/licenses", null)));
    WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", WorkflowJobsTest.org + "/users", "{\"emailAddress\":\"hal@mail.example\",\"licenseInfo\":\"" + licenseInfo + "\"}"));
    Matcher link = AccountJobsTest.REGISTRATION_LINK.matcher(GreenMailUtil.getBody(mailsTo("hal@mail.example").get(0)));
    assertTrue(link.find());
    String halId = WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", "/registrations/" + link.group(1) + "/activate",
      "{\"password\":\"secret\",\"firstName\":\"Hal\",\"lastName\":\"Ng\",\"timeZone\":\"Europe/Berlin\",\"language\":\"en\"}")).path("user").path("id").asText();
    String caseId = WorkflowJobsTest.startCase(WorkflowJobsTest.publish(WorkflowJobsTest.EXPENSE), 3);
    WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", WorkflowJobsTest.org + "/cases/" + caseId + "/events",
      "{\"type\":\"commentAdd\",\"message\":\"@[Hal](user:" + halId + ") please\\nPack the boxes\"}"));
    jobs.executeAllJobsOfType(EmailDebounceJob.class);
    List<MimeMessage> mails = mailsTo("hal@mail.example");
    String body = GreenMailUtil.getBody(mails.get(mails.size() - 1));
    assertTrue(body.contains("> Hal please\r\n> Pack the boxes\r\n"), body);
  }

  /** The daily digest (the 24 hours up to the next 04:00, whatever the hour now) tells the members what happened. */
  @Test
  void dailyDigest() throws Exception {
    logIn(signUp("cy@mail.example", "Cys"));
    WorkflowJobsTest.startCase(WorkflowJobsTest.publish(WorkflowJobsTest.EXPENSE), 4);
    Time.now = Time.now().plusHours(20);
    try {
      assertTrue(jobs.executeOneJobOfType(BatchNotificationsJob.class));
    } finally {
      Time.now = null;
    }
    List<MimeMessage> mails = mailsTo("cy@mail.example");
    assertEquals(2, mails.size());
    assertTrue(GreenMailUtil.getBody(mails.get(1)).contains("Trip"), GreenMailUtil.getBody(mails.get(1)));
    assertTrue(GreenMailUtil.getBody(mails.get(1)).contains("Process 'Expense'"), GreenMailUtil.getBody(mails.get(1)));
  }

  /** A mail to the workflow's address starts a case; a mail the program sent itself is refused. */
  @Test
  void mailStartsCase() throws Exception {
    logIn(signUp("eve@mail.example", "Eves"));
    String workflowId = WorkflowJobsTest.publish("{\"name\":\"Inbox\",\"trigger\":{\"type\":\"email\",\"emailId\":\"mail\"},"
      + "\"variables\":[{\"id\":\"mail\",\"type\":{\"type\":\"emailId\"}}],"
      + "\"activities\":[{\"type\":\"userTask\",\"id\":\"read\",\"name\":\"Read\"}]}");
    String mail = "From: Joe <joe@out.example>\r\nTo: process-" + workflowId + "@mail.processhub.example\r\n"
      + "Subject: Offer\r\nContent-Type: text/plain\r\n\r\nPlease send an offer.\r\n";
    assertEquals(400, WorkflowJobsTest.call("POST", "/mail/incoming", "X-Zenretor-Source: x\r\n" + mail).statusCode());
    assertEquals(204, WorkflowJobsTest.call("POST", "/mail/incoming", mail).statusCode());
    JsonNode cases = WorkflowJobsTest.ok(WorkflowJobsTest.call("GET", WorkflowJobsTest.org + "/cases?editorWorkflowId=" + workflowId, null));
    assertEquals(1, cases.path("result").size(), cases.toString());
    assertEquals("Read", cases.path("result").path(0).path("tasksOpen").path(0).path("name").asText());
    assertEquals(24, cases.path("result").path(0).path("values").path(0).path("value").asText().length());
  }

  /** A mail with a text attachment keeps its body text and stores the attachment. */
  @Test
  void mailKeepsTextAttachment() throws Exception {
    logIn(signUp("ida@mail.example", "Idas"));
    String workflowId = WorkflowJobsTest.publish("{\"name\":\"Inbox\",\"trigger\":{\"type\":\"email\",\"emailId\":\"mail\"},"
      + "\"variables\":[{\"id\":\"mail\",\"type\":{\"type\":\"emailId\"}}],\"activities\":[{\"type\":\"userTask\",\"id\":\"read\",\"name\":\"Read\"}]}");
    String mail = "From: Joe <joe@out.example>\r\nTo: process-" + workflowId + "@mail.processhub.example\r\n"
      + "Subject: Offer\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nPlease send an offer.\r\n"
      + "--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=list.txt\r\n\r\nChairs\r\n--b--\r\n";
    assertEquals(204, WorkflowJobsTest.call("POST", "/mail/incoming", mail).statusCode());
    JsonNode cases = WorkflowJobsTest.ok(WorkflowJobsTest.call("GET", WorkflowJobsTest.org + "/cases?editorWorkflowId=" + workflowId, null));
    Organization organization = Zenretor.dependencies.get(OrganizationStore.class).findByKey(WorkflowJobsTest.org.substring(1));
    Email email = Zenretor.dependencies.get(EmailStore.class).findByIdInOrganization(organization.id,
      new ObjectId(cases.path("result").path(0).path("values").path(0).path("value").asText()));
    assertEquals("Please send an offer.", email.bodyText.trim());
    assertEquals(1, email.attachmentIds.size());
  }

  /** An internal error (here a report naming no workflow) answers 500 and mails a crash report linking the logs. */
  @Test
  void crashReport() throws Exception {
    logIn(signUp("fay@mail.example", "Fays"));
    String id = WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", WorkflowJobsTest.org + "/reports",
      "{\"name\":\"All\",\"from\":\"cases\",\"selections\":[{\"id\":\"t\",\"widget\":\"table\",\"columns\":[]}]}")).path("id").asText();
    assertEquals(500, WorkflowJobsTest.call("GET", WorkflowJobsTest.org + "/reports/" + id + "/results/t", null).statusCode());
    List<MimeMessage> mails = mailsTo("crash-reports@support.example");
    assertEquals(1, mails.size());
    assertEquals("Crash", mails.get(0).getSubject());
    assertTrue(GreenMailUtil.getBody(mails.get(0)).contains("/admin/logs?organizationId="));
  }

  static void logIn(JsonNode login) {
    WorkflowJobsTest.token = login.path("token").asText();
    WorkflowJobsTest.org = "/" + login.path("organizations").path(0).path("key").asText();
  }

  /** Signs up with the code from the registration mail that came over SMTP. */
  static JsonNode signUp(String address, String organizationName) throws Exception {
    WorkflowJobsTest.token = null;
    WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", "/registrations", "{\"emailAddress\":\"" + address + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}"));
    Matcher link = AccountJobsTest.REGISTRATION_LINK.matcher(GreenMailUtil.getBody(mailsTo(address).get(0)));
    assertTrue(link.find());
    return WorkflowJobsTest.ok(WorkflowJobsTest.call("POST", "/registrations/" + link.group(1) + "/activate",
      "{\"password\":\"secret\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"organizationName\":\"" + organizationName
      + "\",\"timeZone\":\"Europe/Berlin\",\"language\":\"en\",\"newsletter\":false}"));
  }

  static List<MimeMessage> mailsTo(String address) throws Exception {
    List<MimeMessage> mails = new ArrayList<>();
    for (MimeMessage mail : smtp.getReceivedMessages()) {
      if (address.equals(((InternetAddress) mail.getRecipients(Message.RecipientType.TO)[0]).getAddress())) {
        mails.add(mail);
      }
    }
    return mails;
  }
}
