/*
 * Marker process event type "exclAuto"; it adds no fields to ProcessEvent.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;

@TypeName("exclAuto")
public class ExclusiveGatewayAutoEvent extends ProcessEvent {

}
