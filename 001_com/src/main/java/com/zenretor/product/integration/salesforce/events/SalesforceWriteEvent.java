/*
 * Workflow process event registered under the type name "sfWriteRecord". One constructor takes an
 * activity instance for ProcessEvent; the other takes no arguments.
 */
package com.zenretor.product.integration.salesforce.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("sfWriteRecord")
public class SalesforceWriteEvent extends ProcessEvent{

	public SalesforceWriteEvent(ActivityInstanceImpl activityInstance) {
		super(activityInstance);
	}

	public SalesforceWriteEvent() {
		super();
	}

}
