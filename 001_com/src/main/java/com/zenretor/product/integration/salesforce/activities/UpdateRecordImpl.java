/*
 * Runs an update step. parse collects the record-id binding and the output variable id. execute
 * loads the type descriptor, builds field values from the step's inputs and sends them as an
 * update to the record. It then fetches the record again and stores its matched field values in
 * the output variable. Validation adds a missing-binding check to the base checks.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFRecord;
import com.zenretor.product.integration.salesforce.events.SalesforceUpdateEvent;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.Map;

public class UpdateRecordImpl extends SalesforceActivityImpl<UpdateRecord, SalesforceUpdateEvent> {

  protected BindingImpl<String> recordsId;
  private String outputVariableId;

  public UpdateRecordImpl() {
    super(UpdateRecord.class);
  }

  @Override
  protected boolean execute(ActivityInstanceImpl activityInstance, SalesforceUpdateEvent event, SalesforceService salesforceService, SalesforceAccount salesforceAccount) {
    TypeDescriptor type = resolve(TypeDescriptorStore.class).findById(Organization.getOrganizationIdObjectId(activityInstance), typeId);
    String recordId = activityInstance.getValue(recordsId);
    Map<String, Object> values = compareTDFieldsWithInput(activityInstance, type);
    // The update runs before the fetch below, so the stored output reflects the record after the
    // change.
    salesforceService.updateRecord(salesforceAccount, type.getExternalType(), recordId, values);

    //output data
    SFRecord record = salesforceService.getRecordById(salesforceAccount, recordId, type.getExternalType());
    // The map of sent inputs is cleared and then replaced by one built from the fetched record.
    // The output therefore holds the record's values, not the inputs that were sent.
    values.clear();
    values = compareTDFieldsWithRecord(type, record);
    activityInstance.setVariableValue(outputVariableId, values);
    return true;
  }

  protected SalesforceUpdateEvent createEvent(ActivityInstanceImpl activityInstance) {
    return new SalesforceUpdateEvent(activityInstance);
  }

  @Override
  protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, SalesforceUpdateEvent event) {
    boolean valid = super.validateConfiguration(activityInstance, event);
    if (recordsId == null) {
      event.error(true);
      event.logs("There was no record id given.");
      valid = false;

    }
    return valid;
  }

  public void parse(ActivityImpl activityImpl, UpdateRecord activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    this.recordsId = parser.parseBinding(activity.getRecordsId(), "SF update record");
    // Read under UpdateRecord.OUTPUT_RECORD; the variable it names receives the field map that
    // execute sets.
    outputVariableId = activity.getOutputs().get(UpdateRecord.OUTPUT_RECORD);
  }
}
