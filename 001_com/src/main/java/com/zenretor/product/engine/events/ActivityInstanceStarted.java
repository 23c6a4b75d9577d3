/*
 * Marker event for a started activity instance; it adds no fields.
 */
package com.zenretor.product.engine.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("activityInstanceStarted")
public class ActivityInstanceStarted extends ExecutionEvent {
}
