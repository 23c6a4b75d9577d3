/*
 * Workflow process event registered under the type name "sfDeleteRecord". One constructor takes no
 * arguments; the other passes an activity instance to ProcessEvent.
 */
package com.zenretor.product.integration.salesforce.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("sfDeleteRecord")
public class SalesforceDeleteEvent extends ProcessEvent{

	public SalesforceDeleteEvent() {
		super();
	}

	public SalesforceDeleteEvent(ActivityInstanceImpl activityInstance) {
		super(activityInstance);
	}

}
