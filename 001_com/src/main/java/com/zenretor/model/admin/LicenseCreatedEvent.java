/*
 * Records a license creation. It copies the request's count, type, packages, expiry, target user
 * ids and assign flag, plus the ids of the licenses actually produced.
 */
package com.zenretor.model.admin;

import com.zenretor.controllers.model.NewLicenseRequest;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.License;
import com.zenretor.workflow.api.json.TypeName;

import java.util.LinkedList;
import java.util.List;

import org.bson.types.ObjectId;

@TypeName("licenseCreated")
public class LicenseCreatedEvent extends AbstractLicenseEvent {

    public static LicenseCreatedEvent create(Organization organization, User actor, NewLicenseRequest config, List<License> newLicenses) {
        LicenseCreatedEvent event = new LicenseCreatedEvent();
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization.id, null, actor.id);
        // userIds comes from the request, so the inherited render turns those ids into users.
        event
                .number(config.number)
                .licenseType(config.type)
                .packages(config.packages)
                .expirationDate(config.expirationDate)
                .userIds(config.userIds)
                .assignOnActivation(config.assignOnActivation);

        // Ids keep the order of newLicenses; an empty list yields an empty licenseIds, not null.
        List<ObjectId> licenseIds = new LinkedList<>();
        for (License l : newLicenses) {
            licenseIds.add(l.id);
        }
        event.licenseIds(licenseIds);

        return event;
    }
}
