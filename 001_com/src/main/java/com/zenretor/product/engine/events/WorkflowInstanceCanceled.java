/*
 * Marker event for a canceled workflow instance; it adds no fields.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("workflowInstanceCanceled")
public class WorkflowInstanceCanceled extends ExecutionEvent {
}
