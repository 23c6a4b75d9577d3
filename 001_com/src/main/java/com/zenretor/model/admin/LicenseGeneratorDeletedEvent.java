/*
 * Copies a deleted generator's id, type, packages, autoAssign flag and creation and expiry dates
 * into an event.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("generatorDeleted")
public class LicenseGeneratorDeletedEvent extends AbstractLicenseEvent {

    public static LicenseGeneratorDeletedEvent create(User actor, LicenseGenerator generator) {
        LicenseGeneratorDeletedEvent event = new LicenseGeneratorDeletedEvent();
        // The organization id is read from the generator, so the factory takes no organization
        // argument.
        AdminEvent.initialize(event, CATEGORY_ADMIN, generator.organizationId, null, actor.id);
        event
                .generatorId(generator.id)
                .licenseType(generator.type)
                .packages(generator.packages)
                .autoAssign(generator.autoAssign)
                .creationDate(generator.creationDate)
                .expirationDate(generator.expirationDate);
        return event;
    }
}
