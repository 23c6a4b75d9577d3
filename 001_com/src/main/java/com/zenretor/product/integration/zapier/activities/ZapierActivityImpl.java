/*
 * Runs a Zapier connector step in three stages. It loads the descriptor the activity points at and
 * checks that it exists, is not deleted and has subscribed target URLs. It then posts the step's
 * inputs to each target URL. parse fills descriptorId, service and userStore,
 * validateConfiguration loads descriptor into a field, and execute reads that field, so they must
 * run in that order. Problems are reported on the ZapierEvent by setting its error flag and adding
 * a log message.
 */
package com.zenretor.product.integration.zapier.activities;

import com.zenretor.model.User;
import com.zenretor.product.activities.AbstractServiceActivityImpl;
import com.zenretor.product.db.stores.ActivityDescriptorStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.descriptors.ZapierActivityDescriptor;
import com.zenretor.product.form.Form;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.integration.zapier.ZapierService;
import com.zenretor.product.integration.zapier.event.ZapierEvent;
import com.zenretor.product.integration.zapier.exceptions.ZapierException;
import com.zenretor.product.types.UserIdType;
import com.zenretor.product.types.UserType;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class ZapierActivityImpl extends AbstractServiceActivityImpl<ZapierActivity, ZapierEvent> {

  /**
   * Taken from the parsed activity, or from its descriptorId property when the activity has none.
   */
  protected ObjectId descriptorId;
  
  private ZapierService service;
  private UserStore userStore;
  private ActivityDescriptorStore store;
  private ZapierActivityDescriptor descriptor;

  public ZapierActivityImpl() {
    super(ZapierActivity.class);
  }

  @Override
  protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, ZapierEvent event) {
    store = resolve(ActivityDescriptorStore.class);
    // The lookup includes deleted descriptors, so a deleted one is reported by name below rather
    // than as missing.
    descriptor = store.findByIdWithDeleted(descriptorId);
    if (descriptor == null) {
      event.error(true);
      event.addLog("The Zapier connection does not exist.");
      return false;
    }
    if (descriptor.isDeleted() != null && descriptor.isDeleted()) {
      event.error(true);
      event.addLog("The Zapier connection '" + descriptor.getName() + "' has been deleted.");
      return false;
    }
    if(descriptor.getTargetUrls() == null || descriptor.getTargetUrls().isEmpty()){
      event.error(true);
      event.addLog("No Zap subscribed to Zapier connection: '" + descriptor.getName() + "'.");
      return false;
    }
    return true;
  }

  @Override
  protected boolean execute(ActivityInstanceImpl activityInstance, ZapierEvent event) {
    // With no inputs the payload is empty, but posting still goes ahead.
    Map<String, Object> payload = extractInputs(activityInstance, descriptor, event);
    if(descriptor.getTargetUrls() != null && !descriptor.getTargetUrls().isEmpty()) {
      // Each target is tried on its own: a failure is logged on the event, the loop moves on, and
      // the step still returns true.
      for(String target : descriptor.getTargetUrls()) {
        try {
          service.triggerZap(target, payload);
          // Runs after every successful post, so the event keeps the form from the latest call.
          // Its values come from the raw input values, not the enriched payload.
          buildEventForm(event, activityInstance.getInputValues());
        } catch (ZapierException e) {
          log.error("Exception occurred in Zapier activity: ", e);
          event.error(true);
          event.addLog(e.getMessage());
        }
      }
      return true;
    } else {
      log.error("There was no target url stored.");
      event.error(true);
      event.logs = "There were no Zapier target url stored, make sure the zap was properly configured at Zapier.";
      return true;
    }
  }
  
  /**
   * Fills a new instance of the descriptor's form with the raw value of each input whose key
   * matches a field id. Fields without a matching input get null, and nothing is set when there is
   * no form.
   */
  private void buildEventForm(ZapierEvent event, Map<String, TypedValue> payload) {
    Form form = descriptor.getForm();
    if(form != null){
      FormInstance formInstance = new FormInstance(form);
      formInstance.getFields().stream()
        .forEach(field -> {
              TypedValue fieldValue = payload != null ? payload.get(field.getId()) : null;
              field.setValue(fieldValue != null ? fieldValue.getValue() : null);
        });
      event.setForm(formInstance);
    }
  }

  @Override
  protected ZapierEvent createEvent(ActivityInstanceImpl activityInstance) {
    return new ZapierEvent(activityInstance);
  }

  @Override
  protected String getServiceKey() {
    return ZapierService.SERVICE_KEY;
  }
  
  /**
   * Keeps only inputs whose key matches an input descriptor; for example, inputs a and b with a
   * descriptor for a only give the payload {a}. Null or empty inputs mark the event as an error
   * and yield an empty map.
   */
  private Map<String, Object> extractInputs(ActivityInstanceImpl activityInstance, ZapierActivityDescriptor descriptor, ZapierEvent event) {
    Map<String, TypedValue> inputValues = activityInstance.getInputValues();
    Map<String, Object> zapierPayload = new HashMap<>();
    if(inputValues != null && !inputValues.isEmpty()) {
      for(Map.Entry<String, TypedValue> entry: inputValues.entrySet()) {
        String key = entry.getKey();
        TypedValue value = entry.getValue();
        List<InputDescriptor> inputDescriptors = descriptor.getInputDescriptors();
        for(InputDescriptor inputDescriptor : inputDescriptors) {
          if(inputDescriptor.getKey().equals(key)) {
            Object output = enrichOutput(value);
            zapierPayload.put(inputDescriptor.getKey(), output);
            break;
          }
        }
      }
    } else {
      log.error("There were no inputs.");
      event.error(true);
      event.logs = "There were no input values given.";
    }
    return zapierPayload;
  }

  /**
   * User and user-id values become the user's full name, falling back to the raw id when no user
   * is found. Money values become their amount, and anything else passes through unchanged.
   */
  private Object enrichOutput(TypedValue value) {
    if(value != null) {
      DataType dataType = value.getDataType();
      if(dataType instanceof UserIdType || dataType instanceof UserType) {
        ObjectId objectId = (ObjectId) value.getValue();
        if(objectId != null) {
          User user = userStore.findById(objectId);
          if(user != null) {
            return user.getFullName();
          }
        }
      } else if (dataType instanceof MoneyType) {
        Money money = (Money) value.getValue();
        return money != null ? money.getAmount() : null;
      }
      return value.getValue();
    }
    return null;
  }
  
  @Override
  public void parse(ActivityImpl activityImpl, ZapierActivity activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    // Narrows the service resolved by the superclass parse to ZapierService, which execute uses to
    // trigger the zaps.
    this.service = (ZapierService) super.service;
    descriptorId = activity.getDescriptorId();
    if (descriptorId == null) {
      descriptorId = (ObjectId) getActivity().getProperty("descriptorId");
    }
    this.userStore = parser.dependencies.get(UserStore.class);
  }
}
