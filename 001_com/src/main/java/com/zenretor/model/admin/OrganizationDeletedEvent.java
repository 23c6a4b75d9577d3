/*
 * Event for a removed organization that also keeps the organization's name as text.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("organizationDeleted")
public class OrganizationDeletedEvent extends AdminEvent {

    public String name;

    public OrganizationDeletedEvent name(String name) {
        this.name = name;
        return this;
    }

    public static OrganizationDeletedEvent create(Organization organization, User actor) {
        OrganizationDeletedEvent event = new OrganizationDeletedEvent();
        // The name is stored directly. render resolves the organization only through the orgs map,
        // and an id missing there yields null.
        AdminEvent.initialize(event, CATEGORY_APPLICATION, organization.id, null, actor.id);
        event.name(organization.getName());
        return event;
    }
}
