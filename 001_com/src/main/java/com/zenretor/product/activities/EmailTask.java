/*
 * Holds the settings of one send-email activity and moves them between the workflow model, the
 * reference check and BPMN. checkReferences passes every recipient list, the attachment list and
 * each text template through the context and keeps whatever the context returns. readBpmn and
 * writeBpmn cover the same settings in the same order inside the extension elements, so a new
 * setting needs a line in each of the three methods. On reading, a missing or empty element keeps
 * the current value, and user, group and file id values are turned into ObjectIds.
 */
package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Workflow model for sending an email. Each recipient role (to, cc, bcc, reply-to) takes email
 * addresses, users and groups; subject, body and sender name are text templates.
 */
@TypeName("emailTask")
@BpmnElement("sendTask")
public class EmailTask extends Activity implements FeatureComponent, Checkable {

  /**
   * Each list may be null; checkReferences and readBpmn assign a new list to the field rather than
   * changing the current one in place.
   */
  protected List<Binding<String>> toEmailAddresses;
  protected List<Binding<ObjectId>> toUserIds;
  protected List<Binding<ObjectId>> toGroupIds;

  protected List<Binding<String>> ccEmailAddresses;
  protected List<Binding<ObjectId>> ccUserIds;
  protected List<Binding<ObjectId>> ccGroupIds;

  protected List<Binding<String>> bccEmailAddresses;
  protected List<Binding<ObjectId>> bccUserIds;
  protected List<Binding<ObjectId>> bccGroupIds;

  protected List<Binding<String>> replyToEmailAddresses;
  protected List<Binding<ObjectId>> replyToUserIds;
  protected List<Binding<ObjectId>> replyToGroupIds;

  /**
   * File ids are read with the same ObjectId conversion as the user and group ids.
   */
  protected List<Binding<ObjectId>> attachmentFileIds;

  protected String subject;
  /** Markdown; the mail gets it as text and as HTML. */
  protected String bodyText;
  protected String senderName;

  @Override
  public String getFeature() {
    return "Activity.SendEmail";
  }

  public String getSubject() {
    return subject;
  }

  public String getBodyText() {
    return bodyText;
  }

  public String getSenderName() {
    return senderName;
  }

  /**
   * Bindings follow the new variable ids and lose fixed users, groups and files that are not in
   * the organization; the templates lose expressions on variables that are not in the workflow.
   */
  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // Each result replaces its field, because the context may return a different list. The value
    // type decides what is checked: EmailAddressType for addresses, UserIdType for users,
    // GroupIdType for groups and FileIdType for attachments.
    toEmailAddresses = ctx.checkTypedBindings(EmailAddressType.INSTANCE, toEmailAddresses);
    toUserIds = ctx.checkTypedBindings(UserIdType.INSTANCE, toUserIds);
    toGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, toGroupIds);
    ccEmailAddresses = ctx.checkTypedBindings(EmailAddressType.INSTANCE, ccEmailAddresses);
    ccUserIds = ctx.checkTypedBindings(UserIdType.INSTANCE, ccUserIds);
    ccGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, ccGroupIds);
    bccEmailAddresses = ctx.checkTypedBindings(EmailAddressType.INSTANCE, bccEmailAddresses);
    bccUserIds = ctx.checkTypedBindings(UserIdType.INSTANCE, bccUserIds);
    bccGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, bccGroupIds);
    replyToEmailAddresses = ctx.checkTypedBindings(EmailAddressType.INSTANCE, replyToEmailAddresses);
    replyToUserIds = ctx.checkTypedBindings(UserIdType.INSTANCE, replyToUserIds);
    replyToGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, replyToGroupIds);
    attachmentFileIds = ctx.checkTypedBindings(FileIdType.INSTANCE, attachmentFileIds);
    // The three templates are checked after the bindings, and each result again replaces its
    // field.
    subject = ctx.checkTextTemplate(subject);
    bodyText = ctx.checkTextTemplate(bodyText);
    senderName = ctx.checkTextTemplate(senderName);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  /** A missing element leaves the setting unchanged. */
  @Override
  public void readBpmn(BpmnReader r) {
    // The activity's own parts are read by the superclass before the extension elements are
    // opened.
    super.readBpmn(r);
    r.startExtensionElements();
    // The last argument is false only for email address lists, whose values stay text; every id
    // list passes true.
    toEmailAddresses = readBindings(r, "toEmailAddress", toEmailAddresses, false);
    toUserIds = readBindings(r, "toUserId", toUserIds, true);
    toGroupIds = readBindings(r, "toGroupId", toGroupIds, true);
    ccEmailAddresses = readBindings(r, "ccEmailAddress", ccEmailAddresses, false);
    ccUserIds = readBindings(r, "ccUserId", ccUserIds, true);
    ccGroupIds = readBindings(r, "ccGroupId", ccGroupIds, true);
    bccEmailAddresses = readBindings(r, "bccEmailAddress", bccEmailAddresses, false);
    bccUserIds = readBindings(r, "bccUserId", bccUserIds, true);
    bccGroupIds = readBindings(r, "bccGroupId", bccGroupIds, true);
    replyToEmailAddresses = readBindings(r, "replyToEmailAddress", replyToEmailAddresses, false);
    replyToUserIds = readBindings(r, "replyToUserId", replyToUserIds, true);
    replyToGroupIds = readBindings(r, "replyToGroupId", replyToGroupIds, true);
    attachmentFileIds = readBindings(r, "attachmentFileId", attachmentFileIds, true);
    subject = readText(r, "subject", subject);
    bodyText = readText(r, "bodyText", bodyText);
    senderName = readText(r, "senderName", senderName);
    r.endExtensionElements();
  }

  /** Id values without type come back from BPMN as text, so they are turned into ObjectIds. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static <T> List<Binding<T>> readBindings(BpmnReader r, String localPart, List<Binding<T>> current, boolean ids) {
    List<Binding<T>> bindings = r.readBindings(localPart);
    // A null or empty result keeps the current list, so an element with no entries never clears a
    // setting. For example, with no ccUserId entries in the BPMN, ccUserIds stays as it was.
    if (bindings == null || bindings.isEmpty()) {
      return current;
    }
    // Only the id lists are converted, and a binding with a null value, such as one that holds
    // only an expression, is left untouched.
    if (ids) {
      for (Binding binding : bindings) {
        if (binding.getValue() != null) {
          // The raw Binding type lets an ObjectId be stored in a Binding<T> whose T the compiler
          // cannot check.
          binding.setValue(MongoHelper.toObjectId(binding.getValue()));
        }
      }
    }
    return bindings;
  }

  private static String readText(BpmnReader r, String localPart, String current) {
    // Only null counts as missing; any text that is not null, even an empty string, replaces the
    // current value.
    String text = r.readTextZenretor(localPart);
    return text != null ? text : current;
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    // The superclass writes the activity's own parts first, which mirrors readBpmn.
    super.writeBpmn(w);
    w.startExtensionElements();
    w.writeBindings("toEmailAddress", toEmailAddresses);
    w.writeBindings("toUserId", toUserIds);
    w.writeBindings("toGroupId", toGroupIds);
    w.writeBindings("ccEmailAddress", ccEmailAddresses);
    w.writeBindings("ccUserId", ccUserIds);
    w.writeBindings("ccGroupId", ccGroupIds);
    w.writeBindings("bccEmailAddress", bccEmailAddresses);
    w.writeBindings("bccUserId", bccUserIds);
    w.writeBindings("bccGroupId", bccGroupIds);
    w.writeBindings("replyToEmailAddress", replyToEmailAddresses);
    w.writeBindings("replyToUserId", replyToUserIds);
    w.writeBindings("replyToGroupId", replyToGroupIds);
    w.writeBindings("attachmentFileId", attachmentFileIds);
    // CDATA sections let Markdown containing characters such as < and & pass through without
    // escaping.
    w.writeCDataTextZenretor("subject", subject);
    w.writeCDataTextZenretor("bodyText", bodyText);
    w.writeCDataTextZenretor("senderName", senderName);
    w.endExtensionElements();
  }
}
