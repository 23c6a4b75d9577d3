/*
 * Marker event for a started workflow instance; it adds no fields.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("workflowInstanceStarted")
public class WorkflowInstanceStarted extends ExecutionEvent {
}
