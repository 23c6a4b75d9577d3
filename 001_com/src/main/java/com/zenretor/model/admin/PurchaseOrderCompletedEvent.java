/*
 * Event tying an organization and an actor to a completed purchase order, which is referenced by
 * id only.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("purchaseCompleted")
public class PurchaseOrderCompletedEvent extends AdminEvent {

    /**
     * Only the order id is stored; render does not resolve it into an order object.
     */
    public ObjectId purchaseOrderId;

    public PurchaseOrderCompletedEvent purchaseOrderId(ObjectId purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
        return this;
    }

    public static PurchaseOrderCompletedEvent create(Organization org, User actor, PurchaseOrder order) {
        PurchaseOrderCompletedEvent event = new PurchaseOrderCompletedEvent();
        // org, actor and order are all dereferenced, so none of them may be null.
        AdminEvent.initialize(event, CATEGORY_ADMIN, org.id, null, actor.id);
        event.purchaseOrderId(order.getId());
        return event;
    }
}
