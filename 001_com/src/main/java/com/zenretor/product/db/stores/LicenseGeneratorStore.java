/*
 * Stores license generators in the "licenseGenerators" collection and builds the queries used to
 * find, count, patch and bulk-edit them. Most lookups start from createQueryForOrganization, which
 * matches either one organization alone or, with the shared-pool flag, that organization plus
 * generators that have no organization. The two createQuery overloads add filters on top of that
 * scope. The bulk package edits reuse the same scope, and updateGeneratorLicense applies a
 * PatchUpdate to one existing generator through findAndModify.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class LicenseGeneratorStore extends AbstractGenericStore<LicenseGenerator> {
    public LicenseGeneratorStore() {
        super("licenseGenerators");
    }
    
    @Override
    protected String getEntityName() {
        return "licenseGenerators";
    }

    @Override
    protected Class<LicenseGenerator> getEntityClass() {
        return LicenseGenerator.class;
    }

    @Override
    public List<Index> getIndexes() {
        // A single ascending index on organizationId, the field the organization-scoped queries
        // below filter on.
        return Lists.of(new Index().ascending("organizationId"));
    }

    /**
     * With useSharedPool true, the query ORs "organizationId missing" with the given organization,
     * so an organization also sees ownerless generators. With false, only generators carrying
     * exactly this organizationId match.
     */
    private Query createQueryForOrganization(ObjectId organizationId, boolean useSharedPool) {
        Query query;
        if (useSharedPool) {
            query = createQuery();
            query.or(new Query().doesNotExist("organizationId"), new Query().organizationId(organizationId));
        } else {
            query = new Query().organizationId(organizationId);
        }
        return query;
    }

    /**
     * A null type or autoAssign adds no filter for that field. A generator counts as current when
     * it has no expirationDate or one strictly later than now, so a generator whose expiration
     * equals the current instant is excluded.
     */
    public Query createQuery(ObjectId organizationId, String type, Boolean autoAssign, boolean useSharedPool) {
        Query q = createQueryForOrganization(organizationId, useSharedPool);
        
        // type
        if (type != null) {
            q.equal("type", type);
        }

        if (autoAssign != null) {
            q.equal("autoAssign", autoAssign);
        }

        // not expired
        q.or(new Query().doesNotExist("expirationDate"), new Query().gt("expirationDate", Time.now().toDate()));
        
        return q;
    }

    /**
     * Looks for an exact match on the license info. A null expirationDate or packages in
     * licenseInfo requires the field to be missing, so info without packages never matches a
     * generator that has a packages list. No check for expiry is made here.
     */
    public Query createQuery(ObjectId organizationId, LicenseInfo licenseInfo, boolean useSharedPool) {
        Query q = createQueryForOrganization(organizationId, useSharedPool);
        
        // type
        q.equal("type", licenseInfo.type);
        // expiration date
        if (licenseInfo.expirationDate != null)
            q.equal("expirationDate", licenseInfo.expirationDate.toDate());
        else
            q.doesNotExist("expirationDate");
        // packages
        if (licenseInfo.packages != null)
            q.equal("packages", licenseInfo.packages);
        else
            q.doesNotExist("packages");
        return q;
    }

    @Override
    public List<LicenseGenerator> findAll() {
        return findEntities("find-license-generators", createQuery());
    }
    
    public List<LicenseGenerator> findGeneratorsForOrganization(ObjectId organizationId, boolean useSharedPool) {
        // Passing null for both type and autoAssign leaves only the organization scope and the
        // not-expired filter.
        return findEntities("find-generators-for-organization", createQuery(organizationId, null, null, useSharedPool));
    }
    
    public List<LicenseGenerator> findByLicenseInfo(ObjectId organizationId, LicenseInfo licenseInfo, boolean useSharedPool) {
        return findEntities("find-generators-by-license-info", createQuery(organizationId, licenseInfo, useSharedPool));
    }

    public List<LicenseGenerator> findAutoAssignGenerators(ObjectId organizationId, boolean useSharedPool) {
        return findEntities("find-generators-by-auto-assign", createQuery(organizationId, null, true, useSharedPool));
    }
    
    public List<LicenseGenerator> findByType(ObjectId organizationId, String type, boolean useSharedPool) {
        return findEntities("find-generators-by-type", createQuery(organizationId, type, null, useSharedPool));
    }
    
    
    /**
     * The id is assigned before insert, so the returned object already carries it. The creation
     * date falls back to now. A null expiration leaves the field unset, which createQuery treats
     * as never expiring.
     */
    public LicenseGenerator createGenerator(ObjectId organizationId, String type, LocalDateTime creationDate, LocalDateTime expirationDate, boolean autoAssign, List<String> packages) {
        LicenseGenerator licenseGen = new LicenseGenerator()
            .organizationId(organizationId)
            .type(type)
            .autoAssign(autoAssign)
            .packages(packages);
        licenseGen.id(new ObjectId());
        if (creationDate != null) {
            licenseGen.creationDate(creationDate);
        } else {
            licenseGen.creationDate(Time.now());
        }
        if (expirationDate != null) {
            licenseGen.expirationDate(expirationDate);
        }
        insert(licenseGen);
        return licenseGen;
    }
    
    public void addPackageToAllGenerators(ObjectId organizationId, String type, String packageToAdd, boolean useSharedPool) {
        if (organizationId == null || packageToAdd == null) {
            throw new IllegalArgumentException("The organization ID and package cannot be null.");
        }
        final Query q = createQueryForOrganization(organizationId, useSharedPool);
        if (type != null) {
            q.equal("type", type);
        }
        // The nin filter limits the update to generators that lack the package. addToSet also
        // prevents a duplicate entry if the package is present.
        q.nin("packages", com.google.common.collect.Lists.newArrayList(packageToAdd));
        final Update u = createUpdate().addToSet("packages", packageToAdd);
        update("add-package-to-all-generators", q, u, true);
    }

    public void removePackageFromAllLicenses(ObjectId organizationId, String type, String packageToRemove, boolean useSharedPool) {
        if (organizationId == null || packageToRemove == null) {
            throw new IllegalArgumentException("The organization ID and package cannot be null.");
        }
        final Query q = createQueryForOrganization(organizationId, useSharedPool);
        if (type != null) {
            q.equal("type", type);
        }
        // Only generators already holding the package are matched. pull then removes every
        // occurrence of it from the list.
        q.in("packages", com.google.common.collect.Lists.newArrayList(packageToRemove));
        final Update u = createUpdate().pull("packages", packageToRemove);
        update("remove-packages-from-all-licenses", q, u, true);
    }

    public void deleteAllGeneratorsForOrganization(ObjectId organizationId) {
        // The shared pool is not used here, so ownerless generators are never deleted by this
        // call.
        final Query q = createQuery().organizationId(organizationId);
        deleteEntity("delete-all-generators-for-organization", q);
    }

    public boolean hasValidGenerator(ObjectId organizationId, boolean useSharedPool) {
        // Uses the same scope and expiry filter as findGeneratorsForOrganization, and returns true
        // when at least one matching generator exists.
        return count("count-valid-generators", createQuery(organizationId, null, null, useSharedPool)) > 0;
    }

    /**
     * Unlike createQuery, this applies no expiry filter and no shared pool, and a null
     * organizationId searches across all organizations. The all filter requires every listed
     * package, so ["a","b"] matches ["a","b","c"] but not ["a"].
     */
    public List<LicenseGenerator> findByFilter(ObjectId organizationId, String type, List<String> packages, LocalDateTime expirationDate, Boolean autoAssign, Long offset, Long limit, QueryContext context) {
        Query query = createQuery();
        
        if (organizationId != null) {
            query.organizationId(organizationId);
        }
        if (type != null) {
            query.equal("type", type);
        }
        if ((packages != null) && (!packages.isEmpty())) {
            query.all("packages", packages);
        }
        if (expirationDate != null) {
            query.equal("expirationDate", expirationDate.toDate());
        }
        
        // False matches only generators with no autoAssign field, not ones stored with false.
        if (Boolean.TRUE.equals(autoAssign)) {
            query.equal("autoAssign", true);
        } else if (Boolean.FALSE.equals(autoAssign)) {
            query.doesNotExist("autoAssign");
        }
        
        // The count runs before paging is applied, so the result size reflects every match rather
        // than one page.
        if ((context != null) && (!context.isAsync())) {
            context.setResultSize(count("count-generators-result-size", query));
        }
        if ((offset != null) || (limit != null)) {
            // Caps the page at 100, so a limit of 500 becomes 100. A null limit is passed through
            // to page unchanged.
            if (limit != null && limit > 100) { // limit limit to 100 entries
                limit = 100L;
            }    
        }
        query.page(offset, limit)
            .orderAsc("creationDate");

        return findEntities("find-generators", query);
    }

    /**
     * The patch targets the original's id. If applying the updates leaves it empty, nothing is
     * written and the original becomes the result. Otherwise the document returned by
     * findAndModify does.
     */
    public Patch updateGeneratorLicense(LicenseGenerator original, PatchUpdate<LicenseGenerator> licenseGenerator) {
        if (original == null || original.getId() == null) {
            throw new IllegalArgumentException("You have to provide a valid LicenseGenerator.");
        }
        Query query = createQuery(original.getId());
        Patch patch = new Patch(this.mongoMapper, licenseGenerator.jsonUpdates, original, query);

        licenseGenerator.updates.applyPatches(patch);

        if (patch.isEmpty()) {
            patch.setResult(original);
        } else {
            LicenseGenerator r = findAndModify("update-license-generator", patch.getQuery(), patch.getUpdate());
            patch.setResult(r);
        }
        return patch;
    }

    public List<LicenseGenerator> findWithoutOrganization() {
        // Matches only the shared-pool generators, those with no organizationId field.
        Query q = createQuery().doesNotExist("organizationId");
        return findEntities("find-license-generators-without-organization", q);
    }
}
