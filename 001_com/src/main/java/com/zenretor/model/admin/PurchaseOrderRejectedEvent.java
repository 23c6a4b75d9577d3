/*
 * Event tying an organization and an actor to a rejected purchase order, stored by id.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("purchaseRejected")
public class PurchaseOrderRejectedEvent extends AdminEvent {

    /**
     * The order id is kept as is; the inherited render leaves it unresolved.
     */
    public ObjectId purchaseOrderId;

    public PurchaseOrderRejectedEvent purchaseOrderId(ObjectId purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
        return this;
    }

    public static PurchaseOrderRejectedEvent create(Organization org, User actor, PurchaseOrder order) {
        PurchaseOrderRejectedEvent event = new PurchaseOrderRejectedEvent();
        // org, actor and order are dereferenced here, so each has to be non-null.
        AdminEvent.initialize(event, CATEGORY_ADMIN, org.id, null, actor.id);
        event.purchaseOrderId(order.getId());
        return event;
    }
}
