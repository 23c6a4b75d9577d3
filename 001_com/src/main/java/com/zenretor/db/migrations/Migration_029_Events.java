/*
 * Rewrites every document of the old events collection and saves it into the new events
 * collection. Each event is expected to carry a className. convertEvent first runs the
 * type-specific converters, each of which reads className itself and leaves other types untouched.
 * It then applies the key renames shared by all events. Several converters treat a task id equal
 * to the case id as an event about the case, and they turn it into a case event by switching
 * className or by replacing className with a type value. The order matters because the shared step
 * later removes or renames t and renames cs.
 */
package com.zenretor.db.migrations;

import com.zenretor.Zenretor;
import com.zenretor.db.FileSystem;
import com.zenretor.db.migration.MigrationDescriptor;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.gridfs.GridFSDBFile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MigrationDescriptor(version=29)
public class Migration_029_Events extends MigrationZenretor3 {

  private static final Logger log = LoggerFactory.getLogger(Migration_029_Events.class);
  /**
   * Old and new event collections, assigned in execute before migrateEvents reads them.
   */
  private DBCollection sourceEvents;
  private DBCollection targetEvents;

  /**
   * Class names whose events carry activity-instance data; convertProcessEvent applies its renames
   * only to these. SendEmailEvent is in the set too, so it gets both the process renames and its
   * own mail id rename.
   */
  private static final Set<String> PROCESS_EVENT_TYPES = new HashSet<>(Arrays.asList(
    "com.zenretor.model.service.box.event.BoxFileUploadEvent",
    "com.zenretor.model.events.ExclusiveGatewayAutoEvent",
    "com.zenretor.model.events.ExecutionAbortedEvent",
    "com.zenretor.model.events.GoogleCloudPrintEvent",
    "com.zenretor.model.events.GoogleFileUploadEvent",
    "com.zenretor.model.events.JavaScriptEvent",
    "com.zenretor.model.service.salesforce.event.SalesforceCreateAccountEvent",
    "com.zenretor.model.service.salesforce.event.SalesforceCreateLeadEvent",
    "com.zenretor.model.service.salesforce.event.SalesforceOpportunityEvent",
    "com.zenretor.model.events.SendEmailEvent"));

  @Override
  public void execute(DB db) throws Exception {
    this.db = db;
    migrationLog = db.getCollection("migrationLog");
    sourceEvents = getOldCollection(db, "events");
    targetEvents = db.getCollection("events");

    migrateEvents();
  }

  private void migrateEvents() {
    log(LogLevel.INFO, "migrateEvents", "started");
    int count = 0;
    DBCursor oldEvents = sourceEvents.find();
    // snapshot() keeps the cursor from returning a document twice during the scan.
    oldEvents.snapshot();
    while (oldEvents.hasNext()) {
      BasicDBObject oldEvent = (BasicDBObject) oldEvents.next();
      if (log.isDebugEnabled()) log.debug("  event = " + oldEvent);
      convertEvent(oldEvent);
      if (log.isDebugEnabled()) log.debug("  event → " + oldEvent);

      // save replaces any target document with the same _id instead of failing, so an event
      // already present in the new collection is overwritten.
      targetEvents.save(oldEvent);
      count++;
    }
    log(LogLevel.INFO, "migrateEvents", "completed", dbo("events", count));
  }

  private void convertEvent(BasicDBObject event) {
    // Every converter below branches on className, so its presence is checked first.
    expectFields(event, "event " + event.getString("_id"), "className");

    // The type converters run before the shared t and cs handling because they read both under
    // their old keys.
    convertDocumentAddEvent(event);
    // Runs before the other converters, so a task-create event switched to CaseCreateEvent is not
    // matched again as TaskCreateEvent.
    convertTaskCreateEvent(event);
    convertCommentAddEvent(event);
    convertProcessEvent(event);
    convertSendEmailEvent(event);
    convertTaskAbortedEvent(event);
    convertTaskAssignEscalateEvent(event);
    convertTaskCompletedEvent(event);

    // a task id equal to the case id refers to the case itself
    ObjectId caseId = event.getObjectId("cs");
    // taskId is null when an earlier converter already removed t, and then the else branch runs.
    ObjectId taskId = event.getObjectId("t");
    if (caseId != null && caseId.equals(taskId))
      removeFields(event, "t");
    else
      renameField(event, "t", "taskId");

    convertEventForm(event);
    convertClassName(event);
    renameField(event, "cs", "caseId");
    renameField(event, "n", "name");
    renameField(event, "oz", "organizationId");
    renameField(event, "tm", "time");
    renameField(event, "u", "userId");
  }

  private void convertCommentAddEvent(BasicDBObject event) {
    String className = event.getString("className");
    if ("com.zenretor.model.events.CommentAddEvent".equals(className)) {
      // The comment text stays under m until this rename.
      expectFields(event, "CommentAddEvent " + event.getString("_id"), "m");
      renameField(event, "m", "message");
    }
  }

  private void convertDocumentAddEvent(BasicDBObject event) {
    String className = event.getString("className");
    if ("com.zenretor.model.events.DocumentAddEvent".equals(className)) {
      // A document-add event always loses t. When d is present, a file sub-document is built from
      // the event's own short keys before those keys are renamed, and the document id is reused as
      // the file _id.
      expectFields(event, "DocumentAddEvent " + event.getString("_id"), "d", "tm", "oz", "cs");
      removeFields(event, "t");
      if (event.containsField("d")) {
        ObjectId documentId = event.getObjectId("d");
        BasicDBObject file = new BasicDBObject();
        file.put("_id", documentId);
        file.put("organizationId", event.get("oz"));
        file.put("created", event.get("tm"));
        file.put("caseId", event.get("cs"));
        file.put("ownerId", event.get("u"));
        file.put("filename", event.get("n"));
        FileSystem fileSystem = Zenretor.dependencies.get(FileSystem.class);
        GridFSDBFile oldFile = fileSystem.findById(documentId);
        // Content type and size are copied only when the file store still holds the document;
        // otherwise the file entry has only the event-derived keys.
        if (oldFile != null) {
          file.put("contentType", oldFile.getContentType());
          file.put("sizeInBytes", oldFile.getLength());
        }
        event.put("file", file);
        renameField(event, "d", "fileId");
      }
    }
  }

  private void convertProcessEvent(BasicDBObject event) {
    String className = event.getString("className");
    if (PROCESS_EVENT_TYPES.contains(className)) {
      expectFields(event, className + " " + event.getString("_id"), "ai");
      convertObjectIdToString(event, "ai", "activityInstanceId");
      renameField(event, "an", "activityName");
      renameField(event, "e", "error");
      renameField(event, "l", "logs");
      // Each link in lnk has its own keys renamed before the list itself is renamed to links.
      for (BasicDBObject link : getObjectList(event, "lnk")) {
        renameField(link, "n", "name");
        renameField(link, "tpye", "type");
      }
      renameField(event, "lnk", "links");
    }
  }

  private void convertSendEmailEvent(BasicDBObject event) {
    String className = event.getString("className");
    // For send-email events m becomes mailId, while comment-add events map the same m key to
    // message.
    if ("com.zenretor.model.events.SendEmailEvent".equals(className))
      renameField(event, "m", "mailId");
  }

  private void convertTaskAbortedEvent(BasicDBObject event) {
    String className = event.getString("className");
    // Applies only when t is present and equal to cs. For example, with t = cs = the case id, the
    // event becomes a caseCancel record with no className and no t. Any other task-aborted event
    // passes unchanged.
    if ("com.zenretor.model.events.TaskAbortedEvent".equals(className) && event.get("t")!=null && event.get("t").equals(event.get("cs"))) {
      event.put("type", "caseCancel");
      event.remove("className");
      event.remove("t");
    }
  }

  private void convertTaskAssignEscalateEvent(BasicDBObject event) {
    String className = event.getString("className");
    boolean assign = "com.zenretor.model.events.TaskAssignEvent".equals(className);
    boolean escalate = "com.zenretor.model.events.TaskEscalateEvent".equals(className);
    // Assignment and escalation both store the assignee under the same new key.
    if (assign || escalate)
      renameField(event, "a", "assigneeId");
  }

  private void convertTaskCreateEvent(BasicDBObject event) {
    String className = event.getString("className");
    if ("com.zenretor.model.events.TaskCreateEvent".equals(className)) {
      // Task-create events use assignee here, while assign and escalate events use assigneeId.
      renameField(event, "a", "assignee");
      renameField(event, "ha", "hasAttachments");
      ObjectId caseId = event.getObjectId("cs");
      ObjectId taskId = event.getObjectId("t");
      // When t equals cs, the event records the creation of a case. className is switched, t is
      // removed and m becomes emailId; otherwise only the two renames above apply.
      boolean caseCreateEvent = caseId != null && caseId.equals(taskId);
      if (caseCreateEvent) {
        event.put("className", "com.zenretor.model.events.CaseCreateEvent");
        removeFields(event, "t");
        renameField(event, "m", "emailId");
      }
    }
  }

  private void convertTaskCompletedEvent(BasicDBObject event) {
    String className = event.getString("className");
    // Same test as for aborted tasks. A completed task whose id equals the case id becomes a
    // caseClose record without className or t.
    if ("com.zenretor.model.events.TaskCompletedEvent".equals(className) && event.get("t")!=null && event.get("t").equals(event.get("cs"))) {
      event.put("type", "caseClose");
      event.remove("className");
      event.remove("t");
    }
  }
}
