/*
 * Builds the record of a newly created license generator from the stored generator and the
 * configuration it was made from.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("generatorCreated")
public class LicenseGeneratorCreatedEvent extends AbstractLicenseEvent {

    public static LicenseGeneratorCreatedEvent create(Organization organization,
                                                      User actor,
                                                      LicenseProfile.GeneratorConfig config,
                                                      LicenseGenerator generator) {

        LicenseGeneratorCreatedEvent event = new LicenseGeneratorCreatedEvent();
        // A null organization leaves the organization id unset; actor has to be non-null.
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization != null ? organization.id : null, null, actor.id);
        // Type, packages, expiry and autoAssign are taken from the generator. assignOnActivation
        // is stored as true or null, never false, so a false configuration flag leaves the field
        // unset.
        event
                .generatorId(generator.id)
                .licenseType(generator.type)
                .packages(generator.packages)
                .expirationDate(generator.expirationDate)
                .assignOnActivation(config.assignOnActivation() ? true : null)
                .autoAssign(generator.autoAssign);

        return event;
    }
}
