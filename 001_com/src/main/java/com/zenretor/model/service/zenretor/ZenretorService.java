/*
 * Defines the general workflow service: user tasks, email, scripting, documents, variable mapping,
 * sub-processes and DMN tasks as actions, plus form and email triggers. brew must run before
 * getActionDescriptors, because the script service it fetches from the Brewery is read when the
 * JavaScript descriptor is built. Each descriptor comes from a private factory method that chains
 * ActivityDescriptor builder calls and attaches typed input or output descriptors. The actor's
 * features decide whether the data mapper action is offered.
 */
package com.zenretor.model.service.zenretor;

import com.zenretor.model.User;
import com.zenretor.model.service.Service;
import com.zenretor.model.service.ServiceDescriptor;
import com.zenretor.product.activities.script.ScriptService;
import com.zenretor.product.types.EmailIdType;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.util.ArrayList;
import java.util.List;

public class ZenretorService extends Service {

  /**
   * Public constant so other code can refer to this service's key without repeating the literal.
   */
  public static final String SERVICE_KEY = "zenretor";

  /**
   * Set only in brew; it stays null until then, and createJavaScriptDescriptor reads it.
   */
  private ScriptService scriptService;

  @Override
  public void brew(Brewery brewery) {
    // Runs the superclass wiring first, then resolves the script service from the same brewery.
    super.brew(brewery);
    this.scriptService = brewery.get(ScriptService.class);
  }
  
  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  @Override
  public String getName() {
    // Unlike the description, the name is returned as-is and is not passed through I18nUtil.i18n.
    return "Zenvolor Workflow";
  }

  @Override
  public String getFeature() {
    return "Service.Zenretor";
  }

  @Override
  public String getDescription() {
    // The product name is passed as an argument for the {0} placeholder, so the translated text
    // carries no product name of its own.
    return I18nUtil.i18n("General {0} activities and triggers", "Zenvolor Workflow");
  }
  
  @Override
  public String getIcon() {
    return ServiceDescriptor.Icons.ZENRETOR;
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    // The add order fixes the list order. Without the "Activity.DataMapper" feature the actor gets
    // six actions, with the DMN task last; with it the data mapper is inserted fifth, giving
    // seven.
    List<ActivityDescriptor> actionDescriptors = new ArrayList<>();

    actionDescriptors.add(createUserTaskDescriptor());
    
    actionDescriptors.add(createSendEmailDescriptor());
    
    actionDescriptors.add(createJavaScriptDescriptor());

    actionDescriptors.add(createDocumentDescriptor());

    // actor must be non-null here, because hasFeature is called on it directly.
    if (actor.hasFeature("Activity.DataMapper")) {
      actionDescriptors.add(createDataMapperDescriptor());
    }
    
    actionDescriptors.add(createSubProcessDescriptor());
    
    actionDescriptors.add(createDmnTaskDescriptor());

    return actionDescriptors;
  }

  private ActivityDescriptor createDmnTaskDescriptor() {
    ActivityDescriptor dmnTaskDescriptor = new ActivityDescriptor()
      .key("dmnRuleTask")
      .name(I18nUtil.i18n("DMN Task"))
      .description(I18nUtil.i18n("Add a DMN Task."))
      .feature("Activity.DmnRuleTask")
      .icon(ServiceDescriptor.Icons.DMN_TASK);
    return dmnTaskDescriptor;
  }

  @Override
  public List<ActivityDescriptor> getTriggerDescriptors(User actor) {
    List<ActivityDescriptor> triggerDescriptors = new ArrayList<>();
    triggerDescriptors.add(createTriggerDescriptorForm());
    triggerDescriptors.add(createTriggerDescriptorEmail());
    return triggerDescriptors;
  }

  /**
   * Calls scriptService, so it needs brew to have run first. misconfigured gets null when the
   * script service reports a proper configuration and true otherwise, so the flag is only set in
   * the failing case.
   */
  private ActivityDescriptor createJavaScriptDescriptor() {
    return new ActivityDescriptor()
      .key("scriptTask")
      .name(I18nUtil.i18n("JavaScript"))
      .description(I18nUtil.i18n("Access data in form fields or make HTTP requests to external systems using JavaScript."))
      .isCore()
      .icon(ServiceDescriptor.Icons.NODEJS)
      .mixin(ServiceDescriptor.Mixins.JAVASCRIPT)
      .feature("Activity.Javascript")
      .misconfigured(scriptService.isProperlyConfigured() ? null : true);
  }

  /**
   * Declares one output, "outputFile", typed as a file id, so later steps can refer to the
   * generated document by that key.
   */
  private ActivityDescriptor createDocumentDescriptor() {
    return new ActivityDescriptor()
        .key("documentTask")
        .name(I18nUtil.i18n("Create document"))
        .description(I18nUtil.i18n("Create a document from workflow variables and static text. Supports plain text and Microsoft Word documents."))
        .isCore()
        .icon(ServiceDescriptor.Icons.FILE)
        .feature("Activity.Document")
        .outputDescriptor(new OutputDescriptor()
            .key("outputFile")
            .type(FileIdType.INSTANCE)
            .name(I18nUtil.i18n("Document"))
            );
  }

  /**
   * Declares thirteen inputs. To, cc, bcc and reply-to each take three lists: user ids, group ids
   * and email addresses. The last input, attachmentFileIds, is a list of file ids.
   */
  private ActivityDescriptor createSendEmailDescriptor() {
    return new ActivityDescriptor()
        .key("emailTask")
        .name(I18nUtil.i18n("Send Email"))
        .description(I18nUtil.i18n("Compose an email using data in form fields."))
        .isCore()
        .icon(ServiceDescriptor.Icons.SEND)
        .feature("Activity.SendEmail")
        .inputDescriptor(new InputDescriptor()
            .key("toUserIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("toGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("toEmailAddresses")
            .type(new ListType(EmailAddressType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("ccUserIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("ccGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("ccEmailAddresses")
            .type(new ListType(EmailAddressType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("bccUserIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("bccGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("bccEmailAddresses")
            .type(new ListType(EmailAddressType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("replyToUserIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("replyToGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("replyToEmailAddresses")
            .type(new ListType(EmailAddressType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("attachmentFileIds")
            .type(new ListType(FileIdType.INSTANCE)));
  }

  /**
   * Four inputs are lists (candidate users, candidate groups, escalation users, escalation
   * groups), while assigneeId is a single user id rather than a list.
   */
  private ActivityDescriptor createUserTaskDescriptor() {
    return new ActivityDescriptor()
        .key("userTask")
        .name(I18nUtil.i18n("User task"))
        .description(I18nUtil.i18n("Tasks can be assigned to people or groups. The user might have to submit a form."))
        .isCore()
        .icon(ServiceDescriptor.Icons.USER_TASK)
        .feature("Activity.UserTask")
        .mixin(ServiceDescriptor.Mixins.USER_TASK)
        .inputDescriptor(new InputDescriptor()
            .key("candidateIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("candidateGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("escalateToIds")
            .type(new ListType(UserIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("escalateToGroupIds")
            .type(new ListType(GroupIdType.INSTANCE)))
        .inputDescriptor(new InputDescriptor()
            .key("assigneeId")
            .type(UserIdType.INSTANCE));
  }

  /**
   * Its feature string is the same one getActionDescriptors checks before adding this descriptor.
   */
  private ActivityDescriptor createDataMapperDescriptor() {
    return new ActivityDescriptor()
        .key("dataMapper")
        .name(I18nUtil.i18n("Map variables"))
        .description(I18nUtil.i18n("Transfers values from one field to another one."))
        .isCore()
        .mixin(ServiceDescriptor.Mixins.DATA_MAPPER)
        .icon(ServiceDescriptor.Icons.LIST)
        .feature("Activity.DataMapper");
  }

  /**
   * The sub-process to run is given by a single text input, subWorkflowSourceId.
   */
  private ActivityDescriptor createSubProcessDescriptor() {
    return new ActivityDescriptor()
        .key("productSubProcess")
        .name(I18nUtil.i18n("Sub-process"))
        .description(I18nUtil.i18n("Executes a separate process."))
        .isCore()
        .icon(ServiceDescriptor.Icons.CALL)
        .feature("Activity.SubProcess")
        .inputDescriptor(new InputDescriptor()
            .key("subWorkflowSourceId")
            .type(TextType.INSTANCE));
  }

  /**
   * Carries the FORM_TRIGGER mixin and declares no inputs or outputs.
   */
  private ActivityDescriptor createTriggerDescriptorForm() {
    return new ActivityDescriptor()
        .key("form")
        .name(I18nUtil.i18n("When a form is submitted"))
        .description(I18nUtil.i18n("Users can start this process by completing a form."))
        .isCore()
        .mixin(ServiceDescriptor.Mixins.FORM_TRIGGER)
        .icon(ServiceDescriptor.Icons.LIST)
        .feature("Trigger.Form");
  }

  /**
   * Exposes the incoming email as a hidden output, "emailId", typed as an email id. Its
   * autoBindKey is "zenretor_trigger_email", so any code that binds to the trigger email must use
   * that exact string.
   */
  private ActivityDescriptor createTriggerDescriptorEmail() {
    return new ActivityDescriptor()
        .key("email")
        .name(I18nUtil.i18n("When an email arrives"))
        .description(I18nUtil.i18n("Anyone can start this process by sending an email."))
        .isCore()
        .icon(ServiceDescriptor.Icons.ENVELOPE)
        .feature("Trigger.Mail")
        .outputDescriptor(new OutputDescriptor()
            .hidden(true)
            .key("emailId")
            .type(EmailIdType.INSTANCE)
            .name(I18nUtil.i18n("Trigger email"))
            .autoBindKey("zenretor_trigger_email"));
  }
}
