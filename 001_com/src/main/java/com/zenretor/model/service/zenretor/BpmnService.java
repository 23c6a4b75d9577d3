/*
 * Publishes the BPMN control-flow elements as a service with a fixed key, feature, icon and
 * translated name and description. getActionDescriptors builds five action descriptors in a set
 * order: start event, exclusive gateway, parallel gateway, intermediate timer event and end event.
 * Each descriptor is chained through the ActivityDescriptor builder methods, and its display text
 * passes through I18nUtil.i18n. The service defines no trigger descriptors of its own.
 */
package com.zenretor.model.service.zenretor;

import com.zenretor.model.User;
import com.zenretor.model.service.Service;
import com.zenretor.model.service.ServiceDescriptor;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;

import java.util.ArrayList;
import java.util.List;

public class BpmnService extends Service {

  /**
   * This key is a fixed string, unlike the key constant in ZenretorService, so any other code that
   * refers to this service must repeat it exactly.
   */
  @Override
  public String getKey() {
    return "bpmn-flow";
  }

  @Override
  public String getName() {
    return I18nUtil.i18n("BPMN");
  }

  @Override
  public String getFeature() {
    return "Service.BPMN";
  }

  @Override
  public String getDescription() {
    return I18nUtil.i18n("BPMN control flow elements");
  }

  @Override
  public String getIcon() {
    return ServiceDescriptor.Icons.BPMN;
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    // A new list is built on every call, so a caller that changes the result does not affect later
    // calls. The actor is not consulted, so every user gets the same five entries.
    List<ActivityDescriptor> actionDescriptors = new ArrayList<>();

    // Each key string identifies the element kind, and the order of the add calls is the order in
    // the returned list.
    ActivityDescriptor startEvent = new ActivityDescriptor()
      .key("startEvent")
      .name(I18nUtil.i18n("Start"))
      .description(I18nUtil.i18n("Marks the start of a process. Start events are optional. Every action on the diagram that does not have an incoming transition is automatically started when the process starts."))
      .icon(ServiceDescriptor.Icons.START_EVENT);
    actionDescriptors.add(startEvent);

    // This is the only entry in this service given a mixin; it carries DECISION.
    ActivityDescriptor exclusiveGateway = new ActivityDescriptor()
      .key("exclusiveGateway")
      .name(I18nUtil.i18n("Exclusive gateway"))
      .description(I18nUtil.i18n("Decides which path to take. Exclusive gateways are also used to join alternative paths back together again."))
      .icon(ServiceDescriptor.Icons.GATEWAY_XOR)
      .mixin(ServiceDescriptor.Mixins.DECISION);
    actionDescriptors.add(exclusiveGateway);

    ActivityDescriptor parallelGateway = new ActivityDescriptor()
      .key("parallelGateway")
      .name(I18nUtil.i18n("Parallel gateway"))
      .description(I18nUtil.i18n("Splits the flow in multiple concurrent paths. Parallel gateways are also used to synchronize concurrent paths so that the outgoing transition is only taken once when the last flow arrives in the join."))
      .icon(ServiceDescriptor.Icons.GATEWAY_AND);
    actionDescriptors.add(parallelGateway);

    // This is the only entry in this service marked core and given its own feature key,
    // "Activity.IntermediateTimer".
    ActivityDescriptor intermediateTimerEvent = new ActivityDescriptor()
      .key("intermediateTimerEvent")
      .isCore()
      .name(I18nUtil.i18n("Intermediate timer event"))
      .description(I18nUtil.i18n("Delays the flow by a duration or until a point in time."))
      .feature("Activity.IntermediateTimer")
      .icon(ServiceDescriptor.Icons.INTERMEDIATE_TIMER_EVENT);
    actionDescriptors.add(intermediateTimerEvent);

    ActivityDescriptor endEvent = new ActivityDescriptor()
      .key("endEvent")
      .name(I18nUtil.i18n("End"))
      .description(I18nUtil.i18n("Marks end state of a process flow. End events are optional. A flow also stops automatic when there is no outgoing transition after an action."))
      .icon(ServiceDescriptor.Icons.END_EVENT);
    actionDescriptors.add(endEvent);

    return actionDescriptors;
  }
}
