/*
 * Event for a new organization that also records the license profile ids the organization holds at
 * creation.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;

@TypeName("organizationCreated")
public class OrganizationCreatedEvent extends AdminEvent {

    public List<String> licenseProfileIds;

    public OrganizationCreatedEvent licenseProfileIds(List<String> licenseProfileIds) {
        this.licenseProfileIds = licenseProfileIds;
        return this;
    }

    public static OrganizationCreatedEvent create(Organization org, User actor) {
        OrganizationCreatedEvent event = new OrganizationCreatedEvent();
        // Filed under the app category, while the enable and disable events use admin.
        AdminEvent.initialize(event, CATEGORY_APPLICATION, org.id, null, actor.id);
        event.licenseProfileIds(org.licenseProfileIds);
        return event;
    }
}
