/*
 * Workflow process event registered under the type name "sfReadRecord". One constructor takes no
 * arguments; the other passes an activity instance to ProcessEvent.
 */
package com.zenretor.product.integration.salesforce.events;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("sfReadRecord")
public class SalesforceReadEvent extends ProcessEvent{

	public SalesforceReadEvent() {
		super();
	}

	public SalesforceReadEvent(ActivityInstanceImpl activityInstance) {
		super(activityInstance);
	}

}
