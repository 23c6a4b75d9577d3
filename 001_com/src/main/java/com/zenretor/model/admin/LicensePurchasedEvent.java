/*
 * Builds a license event from a purchase order, copying the order's id, count, license type and
 * license ids.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("licensePurchased")
public class LicensePurchasedEvent extends AbstractLicenseEvent {

    /**
     * Links the event to the order by id; render does not load the order.
     */
    public ObjectId purchaseOrderId;

    public LicensePurchasedEvent purchaseOrderId(ObjectId purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
        return this;
    }

    public static LicensePurchasedEvent create(Organization organization, User actor, PurchaseOrder order) {
        LicensePurchasedEvent event = new LicensePurchasedEvent();
        AdminEvent.initialize(event, CATEGORY_ADMIN, organization.id, null, actor.id);
        // assignOnActivation is set to true for every purchase, whatever the order contains.
        event
                .purchaseOrderId(order.getId())
                .number(order.getCount())
                .licenseType(order.getLicenseType())
                .assignOnActivation(true)
                .licenseIds(order.getLicenseIds());

        return event;
    }
}
