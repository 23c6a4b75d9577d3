/*
 * Shared runtime for the record steps. parse copies the type id from the definition, and
 * validateConfiguration rejects a missing one. The two-argument execute casts the parent's service
 * and account to their Salesforce types and hands them to each subclass's four-argument execute.
 * Two helpers build field maps from the descriptor's fields: one from the step's inputs, one from
 * a fetched record. All these steps report themselves as asynchronous.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.product.activities.AbstractServiceActivityImpl;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFRecord;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public abstract class SalesforceActivityImpl<T extends SalesforceActivity, E extends ProcessEvent> extends AbstractServiceActivityImpl<T, E> {

  protected ObjectId typeId;

  public SalesforceActivityImpl(Class<T> activityApiClass) {
    super(activityApiClass);
  }

  @Override
  protected String getServiceKey() {
    return "salesforce";
  }

  public boolean isAsync(ActivityInstanceImpl activityInstance) {
    return true;
  }

  @Override
  public void parse(ActivityImpl activityImpl, T activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    this.typeId = activity.getTypeId();
  }

  protected boolean execute(ActivityInstanceImpl activityInstance, E event) {
    // The casts expect the parent class to hold the Salesforce service and account; any other type
    // throws ClassCastException here.
    SalesforceService salesforceService = (SalesforceService) this.service;
    SalesforceAccount salesforceAccount = (SalesforceAccount) this.account;
    return execute(activityInstance, event, salesforceService, salesforceAccount);
  }

  protected abstract boolean execute(ActivityInstanceImpl activityInstance, E event, SalesforceService salesforceService, SalesforceAccount salesforceAccount);

  protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, E event) {
    boolean valid = super.validateConfiguration(activityInstance, event);
    if (typeId == null) {
      event.error(true);
      event.logs("There was no typeId given.");
      valid = false;

    }
    return valid;
  }


  protected Map<String, Object> compareTDFieldsWithInput(ActivityInstanceImpl activityInstance, TypeDescriptor type) {
    Map<String, TypedValue> inputTypedValues = activityInstance.getInputValues();
    HashMap<String, Object> values = new HashMap<>();
    Map<String, TypeDescriptorField> fieldsMap = type.getFieldsMap();
    // Each field's key is used both to find the input and as the map key. Inputs with no field and
    // fields with no input are left out, so fields Name and Phone with only a Name input produce
    // {Name=value}.
    for (Map.Entry<String, TypeDescriptorField> entry : fieldsMap.entrySet()) {

      String key = entry.getValue().getKey();
      String entryName = entry.getValue().getKey();
      if (inputTypedValues.containsKey(entryName)) {
        Object value = inputTypedValues.get(entryName).getValue();
        values.put(key, value);
      }
    }
    return values;
  }

  protected HashMap<String, Object> compareTDFieldsWithRecord(TypeDescriptor typeDescriptor, SFRecord record) {
    HashMap<String, Object> values = new HashMap<>();
    for (TypeDescriptorField field : typeDescriptor.getFields()) {
      // Tries the field's key first, then its name. The first non-null value wins and is stored
      // under whichever of the two matched, so a field that is null under both is left out.
      if (record.getProperties().get(field.getKey()) != null) {
        values.put(field.getKey(), record.getProperties().get(field.getKey()));
      } else if (record.getProperties().get(field.getName()) != null) {
        values.put(field.getName(), record.getProperties().get(field.getName()));
      }
    }
    return values;
  }

}
