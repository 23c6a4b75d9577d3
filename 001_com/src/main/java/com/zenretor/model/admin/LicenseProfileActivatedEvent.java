/*
 * Event naming the license profile that an actor activated for an organization.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("licenseProfileActivated")
public class LicenseProfileActivatedEvent extends AdminEvent {

    /**
     * The profile id is kept as a plain string, not an ObjectId, and render does not resolve it.
     */
    public String licenseProfileId;

    public LicenseProfileActivatedEvent licenseProfileId(String licenseProfileId) {
        this.licenseProfileId = licenseProfileId;
        return this;
    }

    public static LicenseProfileActivatedEvent create(Organization org, User actor, String licenseProfileId) {
        LicenseProfileActivatedEvent event = new LicenseProfileActivatedEvent();
        // org and actor are dereferenced for their ids, so both have to be non-null.
        AdminEvent.initialize(event, CATEGORY_ADMIN, org.id, null, actor.id);
        event.licenseProfileId(licenseProfileId);
        return event;
    }
}
