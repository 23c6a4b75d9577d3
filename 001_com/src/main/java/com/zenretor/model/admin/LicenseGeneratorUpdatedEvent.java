/*
 * Records a generator update. Identity and organization come from the original generator, and the
 * new expiry, packages and autoAssign come from the update.
 */
package com.zenretor.model.admin;

import com.zenretor.model.User;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.workflow.api.json.TypeName;

import java.util.LinkedList;
import java.util.Set;

@TypeName("generatorUpdated")
public class LicenseGeneratorUpdatedEvent extends AbstractLicenseEvent {

    public static LicenseGeneratorUpdatedEvent create(User actor, LicenseGenerator original, LicenseGenerator update, Set<String> fieldUpdates) {
        LicenseGeneratorUpdatedEvent event = new LicenseGeneratorUpdatedEvent();
        AdminEvent.initialize(event, CATEGORY_ADMIN, original.organizationId, null, actor.id);
        event.generatorId(original.id)
                .expirationDate(update.expirationDate)
                .packages(update.packages)
                .autoAssign(update.autoAssign);
        // A null set leaves updatedFields null. Otherwise the set is copied into a list in the
        // set's iteration order.
        if (fieldUpdates != null) {
            event.updatedFields(new LinkedList<>(fieldUpdates));
        }
        return event;
    }
}
