/*
 * Workflow process event registered under the type name "sfUpdateRecord". One constructor takes no
 * arguments; the other passes an activity instance to ProcessEvent.
 */
package com.zenretor.product.integration.salesforce.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("sfUpdateRecord")
public class SalesforceUpdateEvent extends ProcessEvent{

	public SalesforceUpdateEvent() {
		super();
	}

	public SalesforceUpdateEvent(ActivityInstanceImpl activityInstance) {
		super(activityInstance);
	}

}
