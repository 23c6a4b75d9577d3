/*
 * Registers the Zenvolor integration as a non-public service under the key "zenvolor" and
 * describes one action and its triggers. brew must run first, because it supplies the
 * TriggerDescriptorStore that getTriggerDescriptors reads. The changeState action takes a state
 * from dynamic options, which getDynamicChoiceOptions serves from the account's states list. It
 * also takes hidden inputs whose keys reappear as approvalWorkflow outputs or as
 * ZenvolorMessageTriggerDescriptor constants. Trigger lists combine the organization's stored
 * descriptors with a fixed approvalWorkflow trigger whose hidden outputs carry model, revision,
 * link and user values.
 */
package com.zenretor.model.service.zenvolor;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.controllers.model.ReferenceFilter;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Reference;
import com.zenretor.model.service.Service;
import com.zenretor.product.db.stores.TriggerDescriptorStore;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.product.types.DynamicChoiceType;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.rest.FileStream;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.LinkType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class ZenvolorService extends Service implements Brewable {

  public static final String SERVICE_KEY = "zenvolor";

  /**
   * Stays null until brew runs, and getTriggerDescriptors dereferences it without a check.
   */
  private TriggerDescriptorStore triggerDescriptorStore;


  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    // Resolves the store from the same Brewery that the base Service was brewed with.
    this.triggerDescriptorStore = brewery.get(TriggerDescriptorStore.class);
  }

  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  /**
   * Static, so the translated name is available without an instance; getName delegates here.
   */
  public static String getServiceName() {
    return i18n("Zenvolor");
  }

  @Override
  public String getName() {
    return getServiceName();
  }

  @Override
  public String getDescription() {
    return i18n("Zenvolor provides certain actions for an integration to the Zenvolor Process Editor.");
  }

  @Override
  public String getIcon() {
    return "zenvolor";
  }

  @Override
  public String getFeature() {
    return "Service.Zenvolor";
  }
  
  @Override
  public List<ActivityDescriptor> getActionDescriptors(User organizationSettings) {
    // Builds a new one-element ImmutableList on each call, so callers cannot add actions to it.
    // The state field's DynamicChoiceType names optionsKey "states" and serviceKey "zenvolor",
    // equal to SERVICE_KEY, so its choices are not fixed here; getDynamicChoiceOptions below
    // returns the account's states. Each hidden input's autoBindKey equals its own key.
    // zenvolorModelId and zenvolorRevisionId also appear as approvalWorkflow outputs.
    // zenvolorRevisionId, zenvolorResourceId and zenvolorResourceType equal the
    // ZenvolorMessageTriggerDescriptor constants. The resource type accepts only the ids model,
    // file and dictionary.
    return ImmutableList.of(
        new ActivityDescriptor()
          .key("changeState")
          .name(ZenvolorChangeStateActivity.getActivityName())
          .description(i18n("For a diagram in the Zenvolor Process Editor, the state will be set to a configurable value. Attention: This only works with a Zenvolor approval trigger."))
          .icon("zenvolor")
          .mixin("ServiceAction")
          .feature("Service.Zenvolor")
          .configurationField(
              new FormInstanceField()
                .key("state")
                .name(i18n("Model state"))
                .type(
                    new DynamicChoiceType()
                      .optionsKey("states")
                      .serviceKey("zenvolor")))
          .inputDescriptor(
              new InputDescriptor()
                .hidden(true)
                .key("zenvolorModelId")
                .name(i18n("Model ID"))
                .type(TextType.INSTANCE)
                .autoBindKey("zenvolorModelId"))
          .inputDescriptor(
              new InputDescriptor()
                .hidden(true)
                .key("zenvolorRevisionId")
                .name(i18n("Revision ID"))
                .type(TextType.INSTANCE)
                .autoBindKey("zenvolorRevisionId"))
          .inputDescriptor(
              new InputDescriptor()
                .hidden(true)
                .key("zenvolorResourceId")
                .name(i18n("Resource ID"))
                .type(TextType.INSTANCE)
                .autoBindKey("zenvolorResourceId"))
          .inputDescriptor(
              new InputDescriptor()
                .hidden(true)
                .key("zenvolorResourceType")
                .name(i18n("Resource type"))
                .type(
                    new ChoiceType()
                      .option(
                          new ChoiceOption()
                          .id("model")
                          .name(i18n("Model")))
                        .option(
                            new ChoiceOption()
                              .id("file")
                              .name(i18n("File")))
                        .option(
                            new ChoiceOption()
                              .id("dictionary")
                              .name(i18n("Dictionary entry"))))
                .autoBindKey("zenvolorResourceType")));
  }

  /**
   * Lists the organization's stored Zenvolor trigger descriptors first, then always appends the
   * built-in approvalWorkflow trigger.
   */
  @Override
  public List<ActivityDescriptor> getTriggerDescriptors(User organizationSettings) {
    List<ActivityDescriptor> triggerActivityDescriptors = new ArrayList<>();

    RequestContext requestContext = RequestContext.current();
    // The organization comes from the authenticated request, so this must run inside a
    // RequestContext with an authenticated organization.
    ObjectId organizationId = requestContext.getAuthenticatedOrganizationId();
    List<TriggerDescriptor> triggerDescriptors= triggerDescriptorStore.findByServiceKey(organizationId, SERVICE_KEY);
    // A null or empty result skips the loop and leaves only the approvalWorkflow entry; for
    // example, two valid stored descriptors give a three-element list with approvalWorkflow last.
    if (triggerDescriptors != null && !triggerDescriptors.isEmpty()) {
      for (TriggerDescriptor triggerDescriptor: triggerDescriptors) {
        // The check is made per descriptor, so any stored descriptor whose isValid returns false
        // is left out.
        if (triggerDescriptor.isValid()) {
          // Every stored descriptor is given the Zenvolor icon whatever it had itself.
          triggerActivityDescriptors.add(triggerDescriptor.toActivityDescriptor().icon("zenvolor"));
        }
      }
    }

    // Added on every call, after the stored descriptors. Each hidden output's autoBindKey equals
    // its key. The image output is typed FileIdType, the three links LinkType, and the owner and
    // two participants UserIdType. Of these keys, only zenvolorModelId and zenvolorRevisionId are
    // also changeState inputs.
    triggerActivityDescriptors.add(new ActivityDescriptor()
                                      .key("approvalWorkflow")
                                      .name(ZenvolorApprovalWorkflowTrigger.getTriggerName())
                                      .description(i18n("Starts an {0} case when an approval workflow is started in Zenvolor.", "Zenvolor Workflow"))
                                      .icon("zenvolor")
                                      .feature("Trigger.ApprovalWorkflow")
                                      .mixin("ZenvolorAccess")
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorModelId")
                                            .name(i18n("Model ID"))
                                            .type(TextType.INSTANCE)
                                            .autoBindKey("zenvolorModelId"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorRevisionId")
                                            .name(i18n("Revision ID"))
                                            .type(TextType.INSTANCE)
                                            .autoBindKey("zenvolorRevisionId"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorModelName")
                                            .name(i18n("Model name"))
                                            .type(TextType.INSTANCE)
                                            .autoBindKey("zenvolorModelName"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorModelImage")
                                            .name(i18n("Model image"))
                                            .type(FileIdType.INSTANCE)
                                            .autoBindKey("zenvolorModelImage"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorEditorLink")
                                            .name(i18n("Open in Editor"))
                                            .type(LinkType.INSTANCE)
                                            .autoBindKey("zenvolorEditorLink"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorComparatorLink")
                                            .name(i18n("Compare revisions"))
                                            .type(LinkType.INSTANCE)
                                            .autoBindKey("zenvolorComparatorLink"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorCommentLink")
                                            .name(i18n("Show comments"))
                                            .type(LinkType.INSTANCE)
                                            .autoBindKey("zenvolorCommentLink"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("zenvolorProcessOwner")
                                            .name(i18n("Process owner"))
                                            .type(UserIdType.INSTANCE)
                                            .autoBindKey("zenvolorProcessOwner"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("signavioProcessParticipant1")
                                            .name(i18n("Process participant 1"))
                                            .type(UserIdType.INSTANCE)
                                            .autoBindKey("signavioProcessParticipant1"))
                                      .outputDescriptor(
                                          new OutputDescriptor()
                                            .hidden(true)
                                            .key("signavioProcessParticipant2")
                                            .name(i18n("Process participant 2"))
                                            .type(UserIdType.INSTANCE)
                                            .autoBindKey("signavioProcessParticipant2"))
                                      );



    // Returns a mutable ArrayList, unlike the immutable list from getActionDescriptors.
    return triggerActivityDescriptors;
  }

  @Override
  public FileStream getIconFileStream() {
    // ClassLoader resource paths are relative to the classpath root and take no leading slash
    InputStream iconStream = ZenvolorService.class.getClassLoader().getResourceAsStream("icons/zenvolor.png");
    // If the resource is absent, getResourceAsStream returns null and that null goes into
    // FileStream unchanged; the stream is not closed here.
    return new FileStream(iconStream, "image/png", "zenvolor.png");
  }

  @Override
  public List<ChoiceOption> getDynamicChoiceOptions(String optionsKey, Account account) {
    // A non-null account is assumed to be a ZenvolorAccount; any other type throws
    // ClassCastException.
    if (account != null) {
      ZenvolorAccount zenvolorAccount = (ZenvolorAccount)account;
      // Returns the account's own list, not a copy, and optionsKey is not consulted, so every key
      // gets the same states.
      if (zenvolorAccount.states != null) {
        return zenvolorAccount.states;
      }
    }
    // A null account, or an account without states, yields null rather than an empty list.
    return null;
  }
  
  @Override
  public List<Reference> getReferences(Account account, ReferenceFilter filter) {
    // Always null; callers must handle null instead of an empty list.
    return null;
  }

  @Override
  public boolean isPublic() {
    // Hard-coded false, independent of account, user or request.
    return false;
  }

  @Override
  public Integer getOrderingIndex() {
    // A fixed index of 4, the same for every organization and user.
    return 4;
  }
}
