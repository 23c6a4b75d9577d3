/*
 * Runs a read step. parse takes the record-id binding and the variable id mapped to the "record"
 * output. execute resolves the id, loads the organization's type descriptor and fetches the record
 * with the descriptor's fields. It then stores the matched field values as a map in that variable.
 * validateConfiguration adds a missing-binding check on top of the base checks.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.api.datatransfer.record.SFRecord;
import com.zenretor.product.integration.salesforce.events.SalesforceReadEvent;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;

public class ReadRecordImpl extends SalesforceActivityImpl<ReadRecord, SalesforceReadEvent> {

  protected BindingImpl<String> recordsId;
  /**
   * Variable that receives the record's values, filled from the definition's outputs during parse.
   */
  private String outputVariableId;

  public ReadRecordImpl() {
    super(ReadRecord.class);
  }


  public boolean execute(ActivityInstanceImpl activityInstance, SalesforceReadEvent event, SalesforceService salesforceService, SalesforceAccount salesforceAccount) {
    String recordId = activityInstance.getValue(recordsId);
    TypeDescriptor typeDescriptor = resolve(TypeDescriptorStore.class).findById(Organization.getOrganizationIdObjectId(activityInstance), typeId);
    SFRecord record = salesforceService.getRecordById(salesforceAccount, recordId, typeDescriptor.getExternalType(), typeDescriptor.getFields());
    // Only descriptor fields whose value in the record is non-null end up in the map. For example,
    // fields Name and Phone with Phone null yield a map holding just Name.
    HashMap<String, Object> values = compareTDFieldsWithRecord(typeDescriptor, record);
    activityInstance.setVariableValue(outputVariableId, values);
    return true;
  }


  protected SalesforceReadEvent createEvent(ActivityInstanceImpl activityInstance) {
    return new SalesforceReadEvent(activityInstance);
  }

  protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, SalesforceReadEvent event) {
    boolean valid = super.validateConfiguration(activityInstance, event);
    if (recordsId == null) {
      event.error(true);
      event.logs("There was no record id given.");
      valid = false;

    }
    return valid;
  }

  public void parse(ActivityImpl activityImpl, ReadRecord activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    this.recordsId = parser.parseBinding(activity.getRecordsId(), "SF read record");
    // The lookup uses ReadRecord.OUTPUT_RECORD, so this key has to match the output name the
    // definition uses.
    outputVariableId = activity.getOutputs().get(ReadRecord.OUTPUT_RECORD);
  }
}
