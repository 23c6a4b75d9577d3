/*
 * Base record for administrative and system events. Each event carries the ids of an organization,
 * a subject user and an acting user, plus a category string and a timestamp; render later swaps
 * those ids for full objects drawn from lookup maps. Subclass factories call initialize first and
 * then add their own fields through fluent setters that return this.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.impl.util.Time;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class AdminEvent implements Identifiable {

    /**
     * Array of event classes kept with the base type; an event subclass is not included unless it
     * is listed here explicitly.
     */
    public static final Class[] SUBCLASSES = new Class[]{
            BatchDeletedEvent.class,
            BatchUpdatedEvent.class,
            LicenseCreatedEvent.class,
            LicenseDeletedEvent.class,
            LicenseGeneratorCreatedEvent.class,
            LicenseGeneratorDeletedEvent.class,
            LicenseGeneratorUpdatedEvent.class,
            LicensePurchasedEvent.class,
            LicenseUpdatedEvent.class,
            ZenretorStartedEvent.class,
            ZenretorStoppedEvent.class,
            LicenseExpirationRemindedEvent.class,
            LicenseProfileActivatedEvent.class,
            OrganizationCreatedEvent.class,
            OrganizationDeletedEvent.class,
            OrganizationDisabledEvent.class,
            OrganizationEnabledEvent.class,
            PurchaseOrderCompletedEvent.class,
            PurchaseOrderRejectedEvent.class,
            UserDisabledEvent.class,
            UserEnabledEvent.class,
            UserRegisteredEvent.class
    };

    /**
     * Category values passed to initialize: the organization create and delete factories here use
     * app, the start and stop events use system, and the other factories use admin.
     */
    public static final String CATEGORY_APPLICATION = "app";
    public static final String CATEGORY_ADMIN = "admin";
    public static final String CATEGORY_SYSTEM = "system";

    public ObjectId id;
    public ObjectId actorId;
    /**
     * actor, organization and user stay null until render fills them in from the matching id
     * fields.
     */
    public User actor;
    public String category;
    public ObjectId organizationId;
    public Organization organization;
    public LocalDateTime time;
    public ObjectId userId;
    public User user;

    /**
     * Sets the common fields in one call and stamps time from Time.now(). Any id may be null, and
     * render then leaves the matching object alone.
     */
    public static void initialize(AdminEvent event, String category, ObjectId organizationId, ObjectId userId, ObjectId actorId) {
        event
                .category(category)
                .organizationId(organizationId)
                .userId(userId)
                .actorId(actorId)
                .timeNow();
    }
    /**
     * getId and setId satisfy Identifiable; the fluent id setter writes the same field.
     */
    public ObjectId getId() {
        return id;
    }
    public void setId(ObjectId id) {
        this.id = id;
    }
    public AdminEvent id(ObjectId id) {
        this.id = id;
        return this;
    }
    public AdminEvent actorId(ObjectId actorId) {
        this.actorId = actorId;
        return this;
    }
    public AdminEvent actor(User actor) {
        this.actor = actor;
        return this;
    }
    public AdminEvent category(String category) {
        this.category = category;
        return this;
    }
    public AdminEvent organizationId(ObjectId organizationId) {
        this.organizationId = organizationId;
        return this;
    }
    public AdminEvent organization(Organization organization) {
        this.organization = organization;
        return this;
    }
    public AdminEvent time(LocalDateTime time) {
        this.time = time;
        return this;
    }
    public AdminEvent timeNow() {
        this.time = Time.now();
        return this;
    }
    public AdminEvent userId(ObjectId userId) {
        this.userId = userId;
        return this;
    }
    public AdminEvent user(User user) {
        this.user = user;
        return this;
    }

    /**
     * A null id leaves its object field untouched. A non-null id that is absent from its map sets
     * the object to null, because Map.get returns null for it.
     */
    public void render(Map<ObjectId, Organization> orgs, Map<ObjectId, User> users) {
        if (organizationId != null) {
            organization(orgs.get(organizationId));
        }
        if (userId != null) {
            user(users.get(userId));
        }
        if (actorId != null) {
            // Actor is looked up in the same users map as user, so the map has to hold both ids
            // for both to resolve.
            actor(users.get(actorId));
        }
    }
}
