/*
 * Factory for a batch update record that wraps the given per-item update events.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;

@TypeName("batchUpdated")
public class BatchUpdatedEvent extends AbstractBatchEvent {

    public static BatchUpdatedEvent create(Organization organization, User actor, List<AdminEvent> events) {
        BatchUpdatedEvent event = new BatchUpdatedEvent();
        // A null organization gives a null organization id; actor is dereferenced, so it has to be
        // non-null.
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization != null ? organization.id : null, null, actor.id);
        event.events(events);
        return event;
    }
}
