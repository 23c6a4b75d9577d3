package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Workflow model for a task that sends an email; recipients for to, cc, bcc and reply-to are given
 * as email addresses, user ids and group ids. Serialised as a BPMN serviceTask whose type attribute
 * is emailTask.
 */
@TypeName("emailTask")
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute="type", value="emailTask")
public class EmailTask extends Activity implements FeatureComponent, Checkable {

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

  protected List<Binding<ObjectId>> attachmentFileIds;

  protected String subject;
  protected String bodyText;
  protected String senderName;

  @Override
  public String getFeature() {
    return "Activity.SendEmail";
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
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
    subject = ctx.checkTextTemplate(subject);
    bodyText = ctx.checkTextTemplate(bodyText);
    senderName = ctx.checkTextTemplate(senderName);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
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

  // Each binding list is read from and written to repeated extension elements named after the list
  // field; subject, body text and sender name are templates and go into CDATA.
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    toEmailAddresses = r.readBindings("toEmailAddresses");
    toUserIds = r.readBindings("toUserIds");
    toGroupIds = r.readBindings("toGroupIds");
    ccEmailAddresses = r.readBindings("ccEmailAddresses");
    ccUserIds = r.readBindings("ccUserIds");
    ccGroupIds = r.readBindings("ccGroupIds");
    bccEmailAddresses = r.readBindings("bccEmailAddresses");
    bccUserIds = r.readBindings("bccUserIds");
    bccGroupIds = r.readBindings("bccGroupIds");
    replyToEmailAddresses = r.readBindings("replyToEmailAddresses");
    replyToUserIds = r.readBindings("replyToUserIds");
    replyToGroupIds = r.readBindings("replyToGroupIds");
    attachmentFileIds = r.readBindings("attachmentFileIds");
    subject = r.readTextZenretor("subject");
    bodyText = r.readTextZenretor("bodyText");
    senderName = r.readTextZenretor("senderName");
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    w.writeBindings("toEmailAddresses", toEmailAddresses);
    w.writeBindings("toUserIds", toUserIds);
    w.writeBindings("toGroupIds", toGroupIds);
    w.writeBindings("ccEmailAddresses", ccEmailAddresses);
    w.writeBindings("ccUserIds", ccUserIds);
    w.writeBindings("ccGroupIds", ccGroupIds);
    w.writeBindings("bccEmailAddresses", bccEmailAddresses);
    w.writeBindings("bccUserIds", bccUserIds);
    w.writeBindings("bccGroupIds", bccGroupIds);
    w.writeBindings("replyToEmailAddresses", replyToEmailAddresses);
    w.writeBindings("replyToUserIds", replyToUserIds);
    w.writeBindings("replyToGroupIds", replyToGroupIds);
    w.writeBindings("attachmentFileIds", attachmentFileIds);
    if (subject != null) {
      w.writeCDataTextZenretor("subject", subject);
    }
    if (bodyText != null) {
      w.writeCDataTextZenretor("bodyText", bodyText);
    }
    if (senderName != null) {
      w.writeCDataTextZenretor("senderName", senderName);
    }
    w.endExtensionElements();
  }
}
