/*
 * Factory for a batch deletion record that groups the per-item events passed in.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;

@TypeName("batchDeleted")
public class BatchDeletedEvent extends AbstractBatchEvent {

    public static BatchDeletedEvent create(Organization organization, User actor, List<AdminEvent> events) {
        BatchDeletedEvent event = new BatchDeletedEvent();
        // The organization may be null, which leaves no organization id; actor has to be non-null
        // because its id is read.
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization != null ? organization.id : null, null, actor.id);
        event.events(events);
        return event;
    }
}
