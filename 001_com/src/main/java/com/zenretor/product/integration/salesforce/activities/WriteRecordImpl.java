/*
 * Runs a create step. parse keeps the variable id mapped to the "createdRecordId" output. execute
 * loads the organization's type descriptor, builds field values from the step's inputs and asks
 * the service to create a record of the descriptor's external type. It stores the returned id in
 * that variable. Only the base checks apply, since there is no record-id binding.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.events.SalesforceWriteEvent;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.Map;

public class WriteRecordImpl extends SalesforceActivityImpl<WriteRecord, SalesforceWriteEvent> {

  private String outputVariableId;

  public WriteRecordImpl() {
    super(WriteRecord.class);
  }

  protected boolean execute(ActivityInstanceImpl activityInstance, SalesforceWriteEvent event, SalesforceService salesforceService, SalesforceAccount salesforceAccount) {
    TypeDescriptor type = resolve(TypeDescriptorStore.class).findById(Organization.getOrganizationIdObjectId(activityInstance), typeId);
    // Inputs with no matching descriptor field are dropped here, so they never reach the create
    // call.
    Map<String, Object> values = compareTDFieldsWithInput(activityInstance, type);
    String createdRecordId = salesforceService.createRecord(salesforceAccount, type.getExternalType(), values);
    activityInstance.setVariableValue(outputVariableId, createdRecordId);
    return true;
  }

  protected SalesforceWriteEvent createEvent(ActivityInstanceImpl activityInstance) {
    return new SalesforceWriteEvent(activityInstance);
  }

  public void parse(ActivityImpl activityImpl, WriteRecord activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    outputVariableId = activity.getOutputs().get(WriteRecord.OUTPUT_RECORD);
  }
}
