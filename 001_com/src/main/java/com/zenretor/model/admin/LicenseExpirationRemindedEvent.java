/*
 * Event holding an organization, a list of recipient user ids and per-type license counts. It is
 * created with no actor or subject user, so render resolves only the organization.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.aggregations.LicenseExpirationInfo;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;

import org.bson.types.ObjectId;

@TypeName("licenseExpirationReminded")
public class LicenseExpirationRemindedEvent extends AdminEvent {

    /**
     * Recipients are kept as ids only; the inherited render does not turn them into User objects.
     */
    public List<ObjectId> recipientIds;

    /**
     * Per-type counts, stored as given by the caller.
     */
    public List<LicenseExpirationInfo.LicenseTypeCount> typeCounts;

    public LicenseExpirationRemindedEvent recipientIds(List<ObjectId> recipientIds) {
        this.recipientIds = recipientIds;
        return this;
    }

    public LicenseExpirationRemindedEvent typeCounts(List<LicenseExpirationInfo.LicenseTypeCount> typeCounts) {
        this.typeCounts = typeCounts;
        return this;
    }

    public static LicenseExpirationRemindedEvent create(Organization organization,
                                                        List<ObjectId> recipientIds,
                                                        List<LicenseExpirationInfo.LicenseTypeCount> typeCounts) {
        LicenseExpirationRemindedEvent event = new LicenseExpirationRemindedEvent();
        // Actor and user ids are null, so the resulting event has no acting user.
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization.id, null, null);
        event
                .recipientIds(recipientIds)
                .typeCounts(typeCounts);
        return event;
    }
}
