/*
 * Stores licenses in a MongoDB collection and handles their lifecycle: creation, assignment to a
 * user or an e-mail invitee, release, deletion, package and expiry maintenance, and aggregated
 * reports. Most reads build on two query builders. createLicensesQuery filters by organization,
 * holder, expiry and the "system" type, and createUnusedLicenseQuery selects licenses with neither
 * userId nor invitee. In shared-pool mode an unassigned license has no organizationId: assigning
 * sets the organization and holder in one findAndModify, and releasing unsets them, so the license
 * goes back to the pool. Licenses carrying generatedById are deleted on release instead, and the
 * type-wide update, removal and count methods skip them.
 */
package com.zenretor.product.db.stores;

import static com.zenretor.util.BasicQueryUtil.$;
import static com.zenretor.util.BasicQueryUtil.aggGt;
import static com.zenretor.util.BasicQueryUtil.cond;
import static com.zenretor.util.BasicQueryUtil.dbo;
import static com.zenretor.util.BasicQueryUtil.f;
import static com.zenretor.util.BasicQueryUtil.or;
import static com.zenretor.util.BasicQueryUtil.q;

import com.zenretor.model.aggregations.LicenseExpirationInfo;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.model.license.SharedLicensePoolUpdater;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Aggregation;
import com.zenretor.product.db.Grouping;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Projection;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Sort;
import com.zenretor.product.db.Update;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Works on License entities; every call to the inherited find, count, update, findAndModify and
 * aggregate helpers passes a label string as its first argument.
 */
public class LicenseStore extends AbstractGenericStore<License> {

  public LicenseStore() {
    super("licenses");
  }

  @Override
  protected String getEntityName() {
    return "licenses";
  }

  @Override
  protected Class<License> getEntityClass() {
    return License.class;
  }

  /**
   * One compound index on organizationId, then invitee, then userId, so queries filtering on
   * organizationId, alone or together with invitee, can use its prefix.
   */
  @Override
  public List<Index> getIndexes() {
    return Lists.of(
      new Index()
        .ascending("organizationId")
        .ascending("invitee")
        .ascending("userId")
    );
  }

  /**
   * Matches on both id and organization, so an id that belongs to another organization finds no
   * license.
   */
  public License findByIdInOrganization(ObjectId organizationId, ObjectId licenseId) {
    return findEntity("find-license",
      createQuery(licenseId)
          .organizationId(organizationId));
  }

  /**
   * Returns the organization's licenses in ascending _id order. With the shared pool, the pool's
   * unused and unexpired licenses, which have no organizationId, are appended after them. The
   * combined list is therefore not sorted as a whole, and orgId plays no part in the second query.
   */
  public List<License> findLicensesForOrganization(ObjectId orgId, boolean includeExpired, boolean includeSystemLicenses, boolean useSharedPool) {

    List<License> licenses = findEntities("find-organization-licenses",
      createLicensesQuery(orgId, null, null, includeExpired, includeSystemLicenses)
        .orderAsc("_id"));

    if (useSharedPool) {
      // License Pool
      // If we use the shared license pool, we add the unused licenses of the pool to the set of organization licenses
      List<License> sharedPoolLicenses = findEntities("find-shared-pool-licenses",
        createUnusedLicenseQuery(orgId, (String)null, false, useSharedPool)
          .orderAsc("_id"));

      licenses.addAll(sharedPoolLicenses);
    }

    return licenses;
  }

  public List<License> findLicensesByGenerator(ObjectId generatorId) {
    return findEntities("find-licenses-by-generator",
        createQuery()
            .equal("generatedById", generatorId));
  }

  /**
   * Unlike the assignment queries, this passes no one-result limit, so every matching unused
   * license is returned; a null type matches any type.
   */
  public List<License> findUnusedLicensesForOrganizationByType(ObjectId orgId, String type, boolean useSharedPool) {
    return findEntities("find-licenses-by-type",
        createUnusedLicenseQuery(orgId, type, false, useSharedPool));
  }

  /**
   * Includes system licenses, and includes expired ones only when includeExpired is true.
   */
  public List<License> findLicensesForUser(ObjectId orgId, ObjectId userId, boolean includeExpired) {
    return findEntities("find-licenses-for-user",
      createLicensesQuery(orgId, userId, null, includeExpired, true)
        .orderAsc("_id"));
  }

  /**
   * The query lowercases mail, which matches the lowercase invitee written by create and assign.
   */
  public License findLicenseForInvitee(ObjectId orgId, String mail, boolean includeExpired) {
    return findEntity("find-licenses-for-invitee",
      createLicensesQuery(orgId, null, mail, includeExpired, true));
  }

  public List<License> findLicensesForInvitee(ObjectId orgId, String mail, boolean includeExpired) {
    return findEntities("find-licenses-for-invitee",
      createLicensesQuery(orgId, null, mail, includeExpired, true));
  }

  public List<License> findByIds(Collection<ObjectId> ids) {
    return findEntities("find-licenses",
        createQuery()
        ._ids(ids));
  }

  /**
   * Builds an AND of the given filters, and null arguments add no condition. userId takes
   * precedence over invitee. The used flag applies only when neither is given: true requires a
   * holder, false requires both fields to be absent, and null ignores usage. The total is stored
   * in ctx before paging, so it counts all matches rather than the page; async contexts skip the
   * count.
   */
  public List<License> findByFilter(ObjectId organizationId, ObjectId userId, String invitee, ObjectId generatedBy, Boolean used, String type, List<String> packages, LocalDateTime expirationDate, Long offset, Long pagesize, QueryContext ctx) {
    Query query = createQuery();

    if (organizationId != null) {
      query.organizationId(organizationId);
    }

    if (userId != null) {
      query.equal("userId", userId);
    } else if (invitee != null) {
      query.equal("invitee", invitee);
    } else {
      if (Boolean.TRUE.equals(used)) {
        query.or(new Query().exists("userId"), new Query().exists("invitee"));
      } else if (Boolean.FALSE.equals(used)) {
        query.and(new Query().doesNotExist("userId"), new Query().doesNotExist("invitee"));
      }
    }

    if (type != null) {
      query.equal("type", type);
    }

    if (packages != null && !packages.isEmpty()) {
      query.all("packages", packages);
    }

    if (expirationDate != null) {
      query.equal("expirationDate", expirationDate.toDate());
    }

    if (generatedBy != null) {
      query.equal("generatedById", generatedBy);
    }

    if (ctx != null && !ctx.isAsync()) {
      ctx.setResultSize(count("count-licenses", query));
    }

    // Caps the page size, so 250 becomes 100; a null pagesize reaches page unchanged.
    if (pagesize != null && pagesize > 100) {
      pagesize = 100L;
    }
    query.page(offset, pagesize);
    return findEntities("find-licenses", query);
  }

  /**
   * Comparison bound for userId in the usage sums of findAggregatedLicenseInfo.
   */
  private final ObjectId UNDEFINED = new ObjectId("000000000000000000000000");

  public List<LicenseInfo> findAggregatedLicenseInfo(ObjectId organizationId, boolean usedSharedPool) {

    Aggregation pipeline = new Aggregation();

    // Without the shared pool the pipeline is restricted to the organization; in pool mode
    // organizationId is ignored and the whole collection is counted.
    if (!usedSharedPool) {
      pipeline.match(createQuery().equal("organizationId", organizationId)); // filter for org
    }

    // Groups by type, packages and expiration date, lifts the group key fields to the top level
    // and sorts the largest groups first. used and unused test the same condition with 1 and 0
    // swapped, so in every group used + unused equals number. For example, 5 licenses with 2 held
    // give used 2, unused 3 and number 5.
    pipeline
      .group(new Grouping()
        ._id(dbo(
          f("type", $("type")),
          f("packages", $("packages")),
          f("expirationDate", $("expirationDate"))
        ))
        .sum("used", cond(
                      or(
                        aggGt($("userId"), UNDEFINED),
                        aggGt($("invitee"), "")), //TODO do we really need to check for an empty email string?
                      1, 0
                      ))
        .sum("unused", cond(
                        or(
                          aggGt($("userId"), UNDEFINED),
                          aggGt($("invitee"), "")),
                        0, 1
                        ))
        .sum("number", 1)
      )
      .project(new Projection()
        .suppressId()
        .includeField("type", $("_id", "type"))
        .includeField("packages", $("_id", "packages"))
        .includeField("expirationDate", $("_id", "expirationDate"))
        .includeField("used", $("used"))
        .includeField("unused", $("unused"))
        .includeField("number", $("number"))
      )
      .sort(new Sort()
        .descending("number"))
      ;

    return aggregate("find-aggregate-license-info", pipeline,LicenseInfo.class);
  }

  /**
   * For each organization and license type, counts licenses whose expiration date lies after
   * today's midnight and no later than expirationDate, which must not be null. For example, three
   * type-x licenses of one organization expiring on two different days in the window give one
   * typeCounts entry with count 3 and the earlier day.
   */
  public List<LicenseExpirationInfo> findAggregatedLicensesExpirationInfo(Collection<String> types, List<ObjectId> ignoreOrgs, LocalDateTime expirationDate) {

    // LicenseExpirationInfo := {'organizationId', 'typeCounts': [{'licenseType' : '5.0', count: 3, expirationDate: ...}]}

    LocalDateTime now = LocalDateTime.now().withTime(0, 0, 0, 0);

    Query query = createQuery();

    // Excludes the listed organizations; a null or empty list excludes none.
    if (ignoreOrgs != null && !ignoreOrgs.isEmpty()) {
      query.nin("organizationId", ignoreOrgs);
    }

    // A null or empty types collection means all types.
    if (types != null && !types.isEmpty()) {
      query.in("type", types);
    }

    // The window starts strictly after today's midnight, so a license expiring exactly at midnight
    // today is left out.
    query.and(new Query().exists("expirationDate")
            , new Query().gt("expirationDate", now.toDate())
            , new Query().lte("expirationDate", expirationDate.toDate())
            );


    // Shape of one typeCounts entry, built from the first group's key and accumulators.
    DBObject typeSchema = q("licenseType", $("_id", "type"));
    typeSchema.put("count", $("count"));
    typeSchema.put("expirationDate", $("expirationDate"));

    // The first group counts each organization/type pair and keeps its earliest date; the second
    // collects those pairs into one typeCounts array per organization.
    Aggregation pipeline = new Aggregation()
      .match(query)
      .group(new Grouping()
        ._id(dbo(
          f("organizationId", $("organizationId")),
          f("type", $("type"))))
        .sum("count", 1)
        .min("expirationDate", $("expirationDate")))

      .group(new Grouping()
        ._id(dbo(f("organizationId", $("_id", "organizationId"))))
        .push("typeCounts", typeSchema))

      .project(new Projection()
        .suppressId()
        .includeField("organizationId", $("_id", "organizationId"))
        .includeField("typeCounts", $("typeCounts"))
      );

    return aggregate("find-aggregate-license-info", pipeline, LicenseExpirationInfo.class);
  }

  /**
   * Assigns by id whatever the current holder or organization, replacing any invitee with the
   * user.
   */
  public License assignLicenseTo(ObjectId licenseId, ObjectId userId) {
    Query query = createQuery(licenseId);
    Update update = createUpdate()
        .set("userId", userId)
        .unset("invitee");

    return findAndModify("assign-license", query, update);
  }

  public License createLicense(ObjectId orgId, ObjectId userId, String type, Collection<String> packages, ObjectId generatedBy) {
    if (type == null) { // If no type is passed, we don't create the license
      return null;
    }
    // Passes no invitee mail, so the license is created for userId when one is given.
    return createLicense(orgId, userId, null, type, packages, generatedBy);
  }

  /**
   * userId takes precedence, and mail is stored only when userId is null. Mail is lowercased so
   * that invitee queries, which also lowercase, find it. No expirationDate is set, and the
   * inserted entity is returned.
   */
  private License createLicense(ObjectId orgId, ObjectId userId, String mail, String type, Collection<String> packages, ObjectId generatedBy) {
    License l = new License()
        .type(type)
        .organizationId(orgId)
        .creationDate(Time.now());

    if (userId != null) {
      l.userId(userId);
    } else if (mail != null) {
      l.invitee(mail.toLowerCase());
    }

    if (packages != null && !packages.isEmpty()) {
      l.packages(packages);
    }

    if (generatedBy != null) {
      l.generatedById(generatedBy);
    }

    insert(l);
    return l;
  }

  /**
   * Inserts number unassigned licenses one at a time, all with the same type and packages. A null
   * creationDate falls back to Time.now() for each license, and a null expirationDate stays unset.
   * A number of 0 gives an empty list; a negative number makes the ArrayList constructor throw
   * IllegalArgumentException.
   */
  public List<License> createEmptyLicenses(int number, ObjectId orgId, String type,
                                           List<String> packages, LocalDateTime creationDate, LocalDateTime expirationDate) {
    List<License> licenses = new ArrayList<>(number);
    for (int i=0; i<number; i++) {
      License l = new License()
          .organizationId(orgId)
          .type(type)
          .packages(packages);
      if (creationDate != null) {
        l.creationDate(creationDate);
      } else {
        l.creationDate(Time.now());
      }
      if (expirationDate != null) {
        l.expirationDate(expirationDate);
      }
      insert(l);
      licenses.add(l);
    }
    return licenses;
  }

  /**
   * Picks one unused, unexpired license of the type (any type when type is null), highest _id
   * first. A single findAndModify sets the organization and user, so in pool mode the license
   * moves out of the pool into orgId.
   */
  public License assignUnusedLicenseToUser(ObjectId orgId, ObjectId userId, String type, boolean useSharedPool) {
    return findAndModify("assign-unused-license-to-user",
      createUnusedLicenseQuery(orgId, type, useSharedPool),
      createUpdate()
          .set("organizationId", orgId)
          .set("userId", userId)
          .unset("invitee")
    );
  }

  /**
   * Unlike the type-only variant, the license must match info exactly on type, packages and
   * expiration date; a null info returns null without a query.
   */
  public License assignUnusedLicenseToUser(ObjectId orgId, LicenseInfo info, ObjectId userId, boolean useSharedPool) {
    if (info != null) {
      return findAndModify("assign-unused-license-to-user",
        createUnusedLicenseQuery(orgId, info, true, useSharedPool),
        createUpdate()
          .set("organizationId", orgId)
          .set("userId", userId)
          .unset("invitee")
      );
    }

    return null;
  }

  /**
   * Uses the same exact match as the user variant, but stores the lowercased mail as invitee and
   * leaves userId untouched; mail must not be null when info is given.
   */
  public License assignUnusedLicenseToInvitee(ObjectId orgId, LicenseInfo info, String mail, boolean useSharedPool) {
    if (info != null) {
      return findAndModify("assign-unused-license-to-invitee",
        createUnusedLicenseQuery(orgId, info, true, useSharedPool),
        createUpdate()
          .set("organizationId", orgId)
          .set("invitee", mail.toLowerCase())
      );
    }

    return null;
  }

  public void releaseLicenseForUser(ObjectId orgId, ObjectId userId, boolean useSharedPool) {
    releaseLicenses(orgId, userId, null, null, useSharedPool);
  }

  public void releaseLicenseForUser(ObjectId orgId, ObjectId userId, List<String> licenseTypes, boolean useSharedPool) {
    releaseLicenses(orgId, userId, null, licenseTypes, useSharedPool);
  }

  public void releaseLicenseForInvitee(ObjectId orgId, String mail, boolean useSharedPool) {
    releaseLicenses(orgId, null, mail, null, useSharedPool);
  }

  /**
   * Selects the holder's licenses, expired and system ones included, and releases each one
   * separately so generated licenses get deleted. A null licenseTypes means all types, and an
   * empty list releases nothing.
   */
  private void releaseLicenses(ObjectId orgId, ObjectId userId, String mail, List<String> licenseTypes, boolean useSharedPool) {
    Query query = createLicensesQuery(orgId, userId, mail, true, true);
    if (licenseTypes != null) {
      if (licenseTypes.isEmpty()) {
        return; // no reason to release any licenses
      }
      query.in("type", licenseTypes);
    }
    List<License> licenses = findEntities("find-licenses-to-release", query);
    for (License license : licenses) {
      releaseLicense(license, useSharedPool);
    }
  }

  /**
   * Generated licenses are deleted. Others are unassigned by id, and in pool mode they also lose
   * organizationId, which returns them to the shared pool.
   */
  public void releaseLicense(License l, boolean useSharedPool) {
    if (l.generatedById != null) {
      delete(l);
    } else {
      Update update = createUpdate()
        .unset("userId")
        .unset("invitee");
      if (useSharedPool) {
        update.unset("organizationId");
      }

      Query query = createQuery(l.id);

      findAndModify("release-license", query, update);
    }
  }

  /**
   * In pool mode each license is released separately, so generated ones are deleted and the rest
   * return to the pool; otherwise every license of the organization is removed in one call.
   */
  public void releaseAllLicensesForOrganization(ObjectId orgId, boolean useSharedPool) {
    if (useSharedPool) {
      List<License> licenses = findEntities("find-all-licenses-for-organization",
        createLicensesQuery(orgId, null, null, true, true)
      );
      for (License license : licenses) {
        releaseLicense(license, useSharedPool);
      }
    } else {
      BasicDBObject query = createQuery()
        .organizationId(orgId)
        .get();
      dbCollection.remove("delete-licenses-for-organization", query);
    }
  }

  /**
   * Removes only those listed ids that belong to orgId.
   */
  public void deleteLicenses(ObjectId orgId, Collection<ObjectId> licenseIds) {
    BasicDBObject query = createQuery()
        .organizationId(orgId)
        ._ids(licenseIds)
        .get();
    dbCollection.remove("delete-licenses-by-ids", query);
  }

  /**
   * Valid means not expired, that is no expirationDate or one after now. System licenses count,
   * and the search is not restricted to any organization.
   */
  public boolean hasAnyValidLicense(ObjectId userId) {
    Query query = createLicensesQuery(null, userId, null, false, true);
    return count("count-valid-license", query) > 0;
  }

  /**
   * Same test as above, limited to one organization.
   */
  public boolean hasAnyValidLicense(ObjectId organizationId, ObjectId userId) {
    Query query = createLicensesQuery(organizationId, userId, null, false, true);
    return count("has-valid-license", query) > 0;
  }

  public boolean hasValidLicenseOfType(ObjectId organizationId, ObjectId userId, String type) {
    Query query = createLicensesQuery(organizationId, userId, null, false, true)
      .equal("type", type);
    return count("has-valid-license-of-type", query) > 0;
  }

  /**
   * Null lists are replaced by empty ones before building the OR of type and package conditions;
   * with both null, an empty in-list matches nothing and false results.
   */
  public boolean hasLicenseWithTypeOrPackage(ObjectId orgId, List<String> types, List<String> packages) {
    Query query = createLicensesQuery(orgId, null, null, false, true);
    if (types == null) {
      types = new ArrayList<>();
    }
    if (packages == null) {
      packages = new ArrayList<>();
    }

    query.or(new Query().in("type", types), new Query().in("packages", packages));

    return count("count-license-by-type", query) > 0;
  }

  /**
   * Returns false without a query when generatorId is null; expired licenses count.
   */
  public boolean hasLicenseGeneratedBy(ObjectId orgId, ObjectId userId, ObjectId generatorId) {
    if (generatorId != null) {
      Query query = createLicensesQuery(orgId, userId, null, true, true)
        .equal("generatedById", generatorId);

      return count("count-has-license-generated-by", query) > 0;
    }

    return false;
  }

  /**
   * Excludes the system type and includes expired licenses; usage is not filtered.
   */
  public List<String> distinctTypes(ObjectId orgId) {
    Query query = createLicensesQuery(orgId, null, null, true, false, false);
    return distinct("find-distinct-license-types", "type", query);
  }

  /**
   * Distinct values of the packages field, with the same filters as distinctTypes.
   */
  public List<String> distinctPackages(ObjectId orgId) {
    Query query = createLicensesQuery(orgId, null, null, true, false, false);
    return distinct("find-distinct-license-packages", "packages", query);
  }

  /**
   * Throws for a null orgId or package. Licenses that already hold the package are filtered out,
   * and addToSet would not add a duplicate anyway; system licenses are left alone.
   */
  public void addPackageToAllLicenses(ObjectId orgId, String licenseType, String packageType) {
    if (orgId == null || packageType == null) {
      throw new IllegalArgumentException("The organization ID and package cannot be null.");
    }

    Query query = createLicensesQuery(orgId, null, null, true, false);
    if (licenseType != null) {
      query.equal("type", licenseType);
    } // otherwise we add the package to all licenses
    query.nin("packages", Lists.of(packageType)); // filter for licenses that do not have the package already

    Update update = createUpdate()
        .addToSet("packages", packageType);

    update("add-package-to-licenses", query, update, true);
  }

  /**
   * Mirrors addPackageToAllLicenses: only licenses that contain the package match, and pull
   * removes it from their packages.
   */
  public void removePackageFromAllLicenses(ObjectId orgId, String licenseType, String packageType) {
    if (orgId == null || packageType == null) {
      throw new IllegalArgumentException("The organization ID and package cannot be null.");
    }

    Query query = createLicensesQuery(orgId, null, null, true, false);
    if (licenseType != null) {
      query.equal("type", licenseType);
    } // otherwise we remove the package from all licenses
    query.in("packages", Lists.of(packageType)); // filter for all licenses that have the package

    Update update = createUpdate()
        .pull("packages", packageType);

    update("remove-package-from-licenses", query, update, true);
  }

  /**
   * Throws unless orgId and a non-empty id collection are given; ids from other organizations are
   * not touched.
   */
  public void removeExpirationDate(ObjectId orgId, Collection<ObjectId> licenseIds) {
    if (orgId != null && licenseIds != null && !licenseIds.isEmpty()) {
      update("license-remove-expiration-date",
        createQuery()
            ._ids(licenseIds)
            .organizationId(orgId),
        createUpdate().unset("expirationDate"));
    } else {
      throw new IllegalArgumentException("The organization ID and license IDs cannot be null.");
    }
  }

  /**
   * Leaves usage unfiltered.
   */
  private Query createLicensesQuery(ObjectId orgId, ObjectId userId, String mail, boolean includeExpired, boolean includeSystemLicenses) {
    return createLicensesQuery(orgId, userId, mail, null, includeExpired, includeSystemLicenses);
  }

  /**
   * Each non-null or enabled argument adds one condition, and all are combined with AND; a null
   * orgId searches across organizations. Expiry is judged against Time.now() when the query is
   * built, and mail is lowercased to match stored invitees.
   */
  private Query createLicensesQuery(ObjectId orgId, ObjectId userId, String mail, Boolean mustBeUsed, boolean includeExpired, boolean includeSystemLicenses) {
    Query query = createQuery();

    if (orgId != null) {
      query.organizationId(orgId);
    }

    if (userId != null) {
      query.equal("userId", userId);
    }

    if (mail != null) {
      query.equal("invitee", mail.toLowerCase());
    }

    if (Boolean.TRUE.equals(mustBeUsed)) {
      query.or(
          new Query().exists("userId"),
          new Query().exists("invitee"));
    }

    if (!includeExpired) {
      query.or(
          new Query().doesNotExist("expirationDate"),
          new Query().gt("expirationDate", Time.now().toDate()));
    }

    if (!includeSystemLicenses) {
      query.nin("type", Lists.of("system"));
    }

    return query;
  }

  /**
   * Limits the result to one license, the form the assignment queries use.
   */
  private Query createUnusedLicenseQuery(ObjectId orgId, String type, boolean useSharedPool) {
    return createUnusedLicenseQuery(orgId, type, true, useSharedPool);
  }

  /**
   * Unused means neither userId nor invitee is present. In pool mode, absence of organizationId
   * replaces the organization filter, so orgId is ignored. limit keeps one result, and descending
   * _id order puts the highest id first.
   */
  private Query createUnusedLicenseQuery(ObjectId orgId, String type, boolean limit, boolean useSharedPool) {
    Query query = createQuery()
      .doesNotExist("userId")
      .doesNotExist("invitee");

    if (limit) {
      query.page(0, 1);
    }

    query.or(
      new Query().doesNotExist("expirationDate"), // never expiring licenses
      new Query().gt("expirationDate", Time.now().toDate()) // license expiring in the future
    );
    if (!useSharedPool) {
      query.organizationId(orgId);
    } else {
      query.doesNotExist("organizationId");
    }
    if (type != null) {
      query.equal("type", type);
    }
    query.orderDesc("_id");

    return query;
  }

  /**
   * Exact-match variant with a non-null info: type must equal info.type, expirationDate must equal
   * info's date or be absent when info has none, and packages must equal info.packages or be
   * absent. MongoDB array equality requires the same elements in the same order.
   */
  private Query createUnusedLicenseQuery(ObjectId orgId, LicenseInfo info, boolean limit, boolean useSharedPool) {
    Query query = createQuery()
      .doesNotExist("userId")
      .doesNotExist("invitee");

    if (limit) {
      query.page(0, 1);
    }

    if (info.expirationDate == null) {
      query.doesNotExist("expirationDate"); // never expiring licenses
    } else {
      query.equal("expirationDate", info.expirationDate.toDate()); // specific expiration date that must match
    }

    if (!useSharedPool) {
      query.organizationId(orgId);
    } else {
      query.doesNotExist("organizationId");
    }
    query.equal("type", info.type);
    if (info.packages != null) {
      query.equal("packages", info.packages);
    } else {
      query.doesNotExist("packages");
    }

    return query;
  }

  /**
   * Applies a profile's packages and expiry to every non-generated license of the type in all
   * organizations. A null package list or a non-expiring config unsets the field.
   */
  public void updateExistingLicenses(LicenseProfile.LicenseConfig config) {
    log.debug("Updating licenses of type " + config.getType() + " with packages " + config.getPackages());
    Query query = createQuery()
        .equal("type", config.getType())
        .doesNotExist("generatedById"); // don't update generated licenses they have their own update

    Update update = createUpdate();
    if (config.getPackages() != null) {
      update.set("packages", new ArrayList<>(config.getPackages()));
    } else {
      update.unset("packages");
    }

    if (config.expires()) {
      update.set("expirationDate", config.getExpirationDate().toDate());
    } else {
      update.unset("expirationDate");
    }

    update("update-existing-licenses", query, update, true);
  }

  /**
   * Deletes up to number non-generated licenses of the type, in the order given by
   * LicenseRemovalComparator. For each deleted license that had a user or invitee it returns a
   * record, flagging users found in admins.
   */
  public List<SharedLicensePoolUpdater.LicenseRemovalRecord> removeExistingLicenses(String type, long number, Collection<ObjectId> admins) {
    log.debug("Removing " + number + " licenses of type " + type);
    List<License> licenses = findEntities("find-licenses-to-remove", createQuery()
      .equal("type", type)
      .doesNotExist("generatedById") // don't remove generated licenses
    );
    Collections.sort(licenses, new SharedLicensePoolUpdater.LicenseRemovalComparator(admins));

    List<SharedLicensePoolUpdater.LicenseRemovalRecord> records = new ArrayList<>();
    long remaining = number;
    for (License l : licenses) {
      // The check uses post-decrement: with number 2 it tests 2 and 1, then sees 0 on the third
      // pass and stops. So exactly number licenses are deleted when enough exist, and 0 or a
      // negative number deletes none.
      if (remaining-- <= 0) {
        break;
      }
      if (l.userId != null || l.invitee != null) {
        records.add(new SharedLicensePoolUpdater.LicenseRemovalRecord(l.type, l.organizationId, l.userId, l.invitee, l.userId != null && admins.contains(l.userId)));
      }
      delete(l);
    }
    return records;
  }

  public List<License> findByType(String type, boolean includeGenerated) {
    Query query = createQuery()
        .equal("type", type);
    // When includeGenerated is false, licenses with generatedById are dropped.
    if (!includeGenerated) {
      query.doesNotExist("generatedById");
    }
    return findEntities("find-licenses-by-type",
        query);
  }

  public List<String> findLicenseTypes() {
    // Types from the whole collection, any organization.
    return distinct("find-license-types", "type", new Query());
  }

  /**
   * Runs one count per type that is not excluded. The counts exclude generated licenses but the
   * type list does not, so a type held only by generated licenses maps to 0.
   */
  public Map<String, Long> getLicenseTypeNumberMapping(Collection<String> excludeTypes) {
    Map<String, Long> mapping = new HashMap<>();
    List<String> types = findLicenseTypes();
    for (String type : types) {
      if (excludeTypes != null && excludeTypes.contains(type)) {
        continue;
      }
      Query query = createQuery()
          .equal("type", type)
          .doesNotExist("generatedById");
      long count = count("count-licenses-without-generated-by", query);
      mapping.put(type, count);
    }
    return mapping;
  }

  /**
   * True when at least one unused, unexpired license exists in the organization, or in the pool
   * when useSharedPool is set.
   */
  public boolean hasUnusedLicense(ObjectId organizationId, boolean useSharedPool) {
    Query query = createUnusedLicenseQuery(organizationId, (String)null, useSharedPool);
    return count("count-unused-licenses", query) > 0;
  }

  /**
   * Removes every license created by this generator, in any organization.
   */
  public void deleteGeneratedLicenses(LicenseGenerator generator) {
    Query query = new Query()
      .equal("generatedById", generator.id);
    dbCollection.remove("delete-generated-licenses", query.get());
  }

  /**
   * Overwrites packages and expirationDate on all of the generator's licenses; a generator without
   * an expiration date writes null instead of removing the field.
   */
  public void updateGeneratedLicenses(LicenseGenerator generator) {
    Query query = createQuery()
        .equal("generatedById", generator.id);

    Update update = createUpdate()
        .set("packages", generator.packages)
        .set("expirationDate",
            generator.expirationDate!=null ? generator.expirationDate.toDate() : null);

    update("update-generated-licenses", query, update, true);
  }

  /**
   * Returns licenses without organizationId, which in pool mode are the pool's unassigned
   * licenses.
   */
  public List<License> findLicensesWithoutOrganization() {
    return findEntities("find-licenses-without-organization",
        new Query()
          .doesNotExist("organizationId"));
  }

  /**
   * Throws unless original has an id. The patch targets that id, also scoped to organizationId
   * when one is given, and is returned with the requested updates applied to the patch object but
   * not yet written.
   */
  public Patch createPatch(License original, PatchUpdate<License> licenseUpdate, ObjectId organizationId) {
    if (original != null && original.getId() != null) {
      Query query = createQuery(original.getId());
      if (organizationId != null) {
        query.organizationId(organizationId);
      }
      Patch patch = new Patch(mongoMapper, licenseUpdate.jsonUpdates, original, query);
      licenseUpdate.updates.applyPatches(patch);
      return patch;
    } else {
      throw new IllegalArgumentException("You have to specify a valid license.");
    }
  }

  /**
   * An empty patch skips the database and reports the original as its result; otherwise the result
   * is what findAndModify returns for the patch's query and update.
   */
  public Patch updateLicense(Patch patch) {
    if (patch.isEmpty()) {
      // The updates were empty
      patch.setResult(patch.getOriginal());
    } else {
      License license = findAndModify("update-license", patch.getQuery(), patch.getUpdate());
      patch.setResult(license);
    }
    return patch;
  }

  public Patch updateLicense(License original, PatchUpdate<License> licenseUpdate) {
    return updateLicense(original, licenseUpdate, null);
  }

  /**
   * Builds the patch and writes it; the returned patch carries the result.
   */
  public Patch updateLicense(License original, PatchUpdate<License> licenseUpdate, ObjectId organizationId) {
    Patch patch = createPatch(original, licenseUpdate, organizationId);
    updateLicense(patch);
    return patch;
  }
}
