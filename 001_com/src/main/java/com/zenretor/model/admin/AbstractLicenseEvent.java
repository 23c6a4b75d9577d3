/*
 * Shared payload for license and license-generator events. Fluent setters fill optional fields and
 * return this so that factories can chain them. render extends the base lookup by turning userIds
 * into User objects, taken from the same map used for the actor and the user. Fields a factory
 * does not set stay null.
 */
package com.zenretor.model.admin;

import com.zenretor.model.Organization;
import com.zenretor.model.User;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class AbstractLicenseEvent extends AdminEvent {

    public Boolean assignOnActivation;
    public Boolean autoAssign;
    public LocalDateTime creationDate;
    public LocalDateTime expirationDate;
    public ObjectId generatedById;
    public ObjectId generatorId;
    public String invitee;
    public ObjectId licenseId;
    /**
     * Ids of several licenses, used when one event covers a group of licenses; licenseId holds a
     * single license instead.
     */
    public List<ObjectId> licenseIds;
    public Long number;
    public List<String> packages;
    public String licenseType;
    /**
     * Names of changed fields, copied into a list by the update factories from the caller's set.
     */
    public List<String> updatedFields;
    /**
     * Ids that render resolves into the users list below.
     */
    public List<ObjectId> userIds;
    public List<User> users;

    public AbstractLicenseEvent assignOnActivation(Boolean assignOnActivation) {
        this.assignOnActivation = assignOnActivation;
        return this;
    }

    public AbstractLicenseEvent autoAssign(Boolean autoAssign) {
        this.autoAssign = autoAssign;
        return this;
    }

    public AbstractLicenseEvent creationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public AbstractLicenseEvent expirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public AbstractLicenseEvent generatedById(ObjectId generatedById) {
        this.generatedById = generatedById;
        return this;
    }

    public AbstractLicenseEvent generatorId(ObjectId generatorId) {
        this.generatorId = generatorId;
        return this;
    }

    public AbstractLicenseEvent invitee(String invitee) {
        this.invitee = invitee;
        return this;
    }

    public AbstractLicenseEvent licenseId(ObjectId licenseId) {
        this.licenseId = licenseId;
        return this;
    }

    public AbstractLicenseEvent licenseIds(List<ObjectId> licenseIds) {
        this.licenseIds = licenseIds;
        return this;
    }

    public AbstractLicenseEvent number(Long number) {
        this.number = number;
        return this;
    }

    public AbstractLicenseEvent packages(List<String> packages) {
        this.packages = packages;
        return this;
    }

    public AbstractLicenseEvent licenseType(String licenseType) {
        this.licenseType = licenseType;
        return this;
    }

    public AbstractLicenseEvent updatedFields(List<String> updatedFields) {
        this.updatedFields = updatedFields;
        return this;
    }

    public AbstractLicenseEvent userIds(List<ObjectId> userIds) {
        this.userIds = userIds;
        return this;
    }

    public AbstractLicenseEvent users(List<User> users) {
        this.users = users;
        return this;
    }

    @Override
    public void render(Map<ObjectId, Organization> orgs, Map<ObjectId, User> usersById) {
        // The base lookup runs first, so organization, user and actor are set before the
        // license-specific users list is built.
        super.render(orgs, usersById);
        // When userIds is null, users keeps whatever value the users setter gave it.
        if (userIds != null) {
            // A fresh list replaces any earlier users value, and ids missing from usersById are
            // dropped rather than stored as null. For example, with userIds [a, b] and only a in
            // the map, users ends up as [a].
            users = new LinkedList<>();
            for (ObjectId userId : userIds) {
                if (usersById.containsKey(userId)) {
                    users.add(usersById.get(userId));
                }
            }
        }
    }
}
