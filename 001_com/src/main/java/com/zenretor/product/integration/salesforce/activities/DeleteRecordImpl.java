/*
 * Runs a delete step while a workflow executes. parse copies the type id (in the base class) and
 * the record-id binding from the definition, and validateConfiguration adds a missing-binding
 * check to the base checks. execute resolves the record id and loads the type descriptor for the
 * instance's organization. It then asks the service to delete that record under the descriptor's
 * external type. parse must run before validateConfiguration or execute, because both read the
 * fields it fills.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.product.integration.salesforce.SalesforceService;
import com.zenretor.product.integration.salesforce.events.SalesforceDeleteEvent;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

public class DeleteRecordImpl extends SalesforceActivityImpl<DeleteRecord, SalesforceDeleteEvent> {

  protected BindingImpl<String> recordsId;

  public DeleteRecordImpl() {
    super(DeleteRecord.class);
  }

  protected boolean execute(ActivityInstanceImpl activityInstance, SalesforceDeleteEvent event, SalesforceService salesforceService, SalesforceAccount salesforceAccount) {
    String recordId = activityInstance.getValue(recordsId);
    TypeDescriptor td = resolve(TypeDescriptorStore.class).findById(Organization.getOrganizationIdObjectId(activityInstance), typeId);

    // The external type comes from the stored descriptor, not from the definition itself. The step
    // reports success whenever this call returns without throwing.
    salesforceService.deleteRecord(salesforceAccount, td.getExternalType(), recordId);
    return true;
  }

  protected SalesforceDeleteEvent createEvent(ActivityInstanceImpl activityInstance) {
    return new SalesforceDeleteEvent(activityInstance);
  }

  public boolean validateConfiguration(ActivityInstanceImpl activityInstance, SalesforceDeleteEvent event) {
    boolean valid = super.validateConfiguration(activityInstance, event);
    // The event is flagged and logged and valid is set to false, with no early return, so a
    // failure from the base check and this one both reach the event.
    if (recordsId == null) {
      event.error(true);
      event.logs("There was no record id given.");
      valid = false;

    }
    return valid;
  }

  public void parse(ActivityImpl activityImpl, DeleteRecord activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    this.recordsId = parser.parseBinding(activity.getRecordsId(), "SF read record");

  }
}
