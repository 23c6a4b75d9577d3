/*
 * Copies a deleted license's id, type, packages, dates, generator, invitee and assigned user into
 * a new event.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.model.license.License;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("licenseDeleted")
public class LicenseDeletedEvent extends AbstractLicenseEvent {

    public static LicenseDeletedEvent create(User actor, License l) {
        LicenseDeletedEvent event = new LicenseDeletedEvent();
        // The organization comes from the license itself. userId starts as null and is then
        // overwritten with the license's user by the final setter, which must come last because it
        // returns AdminEvent.
        AdminEvent.initialize(event, CATEGORY_ADMIN, l.organizationId, null, actor.id);
        event
                .licenseId(l.id)
                .licenseType(l.type)
                .packages(l.packages)
                .expirationDate(l.expirationDate)
                .creationDate(l.creationDate)
                .generatedById(l.generatedById)
                .invitee(l.invitee)
                .userId(l.userId);
        return event;
    }
}
