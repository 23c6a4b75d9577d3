/*
 * Factory for the admin-category event marking an organization enabled by an actor. It carries
 * only the common fields.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("organizationEnabled")
public class OrganizationEnabledEvent extends AdminEvent {

    public static OrganizationEnabledEvent create(Organization organization, User actor) {
        OrganizationEnabledEvent event = new OrganizationEnabledEvent();
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization.id, null, actor.id);
        return event;
    }
}
