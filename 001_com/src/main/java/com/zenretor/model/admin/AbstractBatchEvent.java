/*
 * Holds a list of nested admin events, so that one batch action is recorded as a single event.
 * Rendering the batch also resolves every nested event against the same lookup maps.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public abstract class AbstractBatchEvent extends AdminEvent {

    public List<AdminEvent> events;

    public AbstractBatchEvent events(List<AdminEvent> events) {
        this.events = events;
        return this;
    }

    public void render(Map<ObjectId, Organization> orgs, Map<ObjectId, User> users) {
        super.render(orgs, users);
        // A null events list is skipped, and only the batch's own fields are resolved.
        if (events != null) {
            for (AdminEvent event : events) {
                event.render(orgs, users);
            }
        }
    }
}
