/*
 * Factory for the admin-category event marking an organization disabled by an actor. It adds no
 * fields beyond the common ones.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("organizationDisabled")
public class OrganizationDisabledEvent extends AdminEvent {

    public static OrganizationDisabledEvent create(Organization organization, User actor) {
        OrganizationDisabledEvent event = new OrganizationDisabledEvent();
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization.id, null, actor.id);
        return event;
    }
}
