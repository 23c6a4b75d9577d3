/*
 * Records a license update. Identity and organization come from the original license, and the new
 * type, packages, expiry and invitee come from the updated one.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.model.license.License;
import com.zenretor.workflow.api.json.TypeName;

import java.util.LinkedList;
import java.util.Set;

@TypeName("licenseUpdated")
public class LicenseUpdatedEvent extends AbstractLicenseEvent {

    public static LicenseUpdatedEvent create(User actor, License original, License updated, Set<String> updateFields) {
        LicenseUpdatedEvent event = new LicenseUpdatedEvent();
        // The updated license's userId becomes the event's user, so render resolves the holder
        // after the change. A null updateFields set gives null updatedFields.
        AdminEvent.initialize(event, CATEGORY_ADMIN, original.organizationId, updated.userId, actor.id);
        event
                .licenseId(original.id)
                .licenseType(updated.type)
                .packages(updated.packages)
                .expirationDate(updated.expirationDate)
                .invitee(updated.invitee)
                .updatedFields(updateFields != null ? new LinkedList<>(updateFields) : null);
        return event;
    }
}
