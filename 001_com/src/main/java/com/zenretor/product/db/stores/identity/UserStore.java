/*
 * Stores and queries user documents through a generic base store, adding user-specific lookups,
 * projections and updates. Read methods build `Query` objects from id sets, organization
 * membership, group ids, lowercased email or directory fields. They return either full users or
 * stub users holding only name, email and color. Writes use find-and-modify or multi-updates on
 * array fields such as `organizationIds` and `groupIds`, and `insert` and `save` fill default
 * preferences first. Some lookups load each user's licenses from `LicenseStore` and call `render`
 * before returning, and `ensureSystemUserExists` aligns a configured system user's account,
 * picture, permissions and licenses with every organization.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.OnPremiseConfiguration;
import com.zenretor.controllers.UserController;
import com.zenretor.db.FileSystem;
import com.zenretor.model.Organization;
import com.zenretor.model.PasswordReset;
import com.zenretor.model.User;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.permissions.OwnPackagePermission;
import com.zenretor.model.permissions.Permission;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.AbstractGenericStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.QueryContext;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.util.CollectionUtil;
import com.zenretor.workflow.impl.util.Lists;
import com.mongodb.DBObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.mindrot.jbcrypt.BCrypt;

public class UserStore extends AbstractGenericStore<User> {

  public UserStore() {
    super("users");
  }

  @Override
  public List<Index> getIndexes() {
    // The `emailAddressLower` index serves every case-insensitive email lookup, `token` serves
    // `findByToken` and `passwordReset.code` serves `updatePassword`. The compound
    // `groupIds`+`lastName` index matches group membership filters sorted by last name.
    return Lists.of(
      new Index().ascending("emailAddress"),
      new Index().ascending("emailAddressLower"),
      new Index().ascending("token"),
      new Index().ascending("passwordReset.code"), // for user password reset
      new Index().ascending("groupIds", "lastName") // user paging in group
    );
  }
  
  @Override
  protected String getEntityName() {
    return "user"; 
  }
  
  @Override
  protected Class<User> getEntityClass() {
    return User.class;
  }

  /**
   * Creates an include field filter for user objects used for displaying basic information about a user like the name,
   * the color and the email address of a user.
   */
  private Fields getStubFields() {
  	// `findStubById`, the `findStubByIds` variants, `findStubByGroupId`, `findStubsByOrganization`
  	// and `findSystemAdmins` use this projection, so users they return have every other field
  	// unset.
  	return new Fields()
  		.include("_id", "firstName", "lastName", "emailAddress", "color");
  }


  /**
   * Matches users whose id is any element of the collection. Most callers return early on a null
   * or empty collection before building it.
   */
  private Query createQuery(Collection<ObjectId> userIds) {
    return new Query().in("_id", userIds);
  }

  /**
   * Either argument may be null and its condition is then left out; with both null the query has
   * no conditions. Equality on the `organizationIds` array matches users whose array contains the
   * id.
   */
  private Query createQuery(ObjectId organizationId, ObjectId userId) {
    Query query = new Query();
    if (userId != null) {
      query._id(userId);
    }
    if (organizationId != null) {
      query.equal("organizationIds", organizationId);
    }
    return query;
  }

  /**
   * The patch is bound to the original user's id, so running it through `updateUser` changes only
   * that document.
   */
  public Patch createPatch(User original, PatchUpdate<User> patchUpdate) {
    Query userQuery = createQuery(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, userQuery);
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }


  @Override
  public User insert(User user) {
    // Defaults are filled before delegating, so the stored document already carries them.
    user.ensureDefaultPreferences();
    return super.insert(user);
  }

  @Override
  public void save(User user) {
    user.ensureDefaultPreferences();
    super.save(user);
  }

  public User findStubById(ObjectId id) {
    return findEntity("find-user", createQuery(id), getStubFields());
  }

  /**
   * Loads the organization's members, and its system users when asked, then renders each user.
   * Licenses are looked up per user only when `isAdmin` is set; otherwise `render` gets null. This
   * costs one license query per user.
   */
  public List<User> findByIdsResolvingAdmins(Organization organization, User actor, boolean includeSystemUsers, boolean isAdmin) {
    List<User> users = new ArrayList<>(findByIds(organization.memberIds));
    if (includeSystemUsers) {
      users.addAll(findByIds(organization.systemUserIds));
    }
    for (User user: users) {
      LicenseStore licenseStore = resolve(LicenseStore.class);
      boolean updateLicenses = organization != null && isAdmin;
      List<License> licenses = updateLicenses ? licenseStore.findLicensesForUser(organization.id,user.id,false) : null;
      user.render(organization, actor, licenses);
    }
    return users;
  }

  public List<User> findByIds(Collection<ObjectId> userIds) {
    if (userIds == null || userIds.isEmpty()) {
      // Returns an immutable empty list without touching the database.
      return Collections.<User>emptyList();
    }
    return findEntities("find-users", createQuery(userIds));
  }

  public Map<ObjectId,User> findStubMap(Collection<ObjectId> userIds) {
    List<User> users = findStubByIds(userIds);
    return CollectionUtil.listToMap(users);
  }

  public List<User> findStubByIds(Collection<ObjectId> userIds) {
    return findStubByIds(userIds, null, null);
  }

  /**
   * `limit` caps the number of stubs returned, e.g. 10 of 40 matching ids, sorted by `orderField`
   * first.
   */
  public List<User> findStubByIds(Collection<ObjectId> userIds, String orderField, Integer limit) {
    if (userIds == null || userIds.isEmpty()) {
      return Collections.<User>emptyList();
    }
    Query query = createQuery(userIds).orderAsc(orderField);
    query.limit = limit;
    return findEntities("find-users-limit", query, getStubFields());
  }

  /**
   * Finds users who are listed in `userIds` OR belong to any of `groupIds`. With only one
   * non-empty input its query is used alone instead of a one-element OR.
   */
  public List<User> findStubByIdsAndGroupIds(Collection<ObjectId> userIds, Collection<ObjectId> groupIds, ObjectId excludedUserId, String orderField, Integer limit) {
    boolean hasUserIds = CollectionUtil.isNotEmptyAndNotNull(userIds);
    boolean hasGroupIds = CollectionUtil.isNotEmptyAndNotNull(groupIds);
    if (!hasUserIds && !hasGroupIds) {
      return Collections.<User>emptyList();
    }

    List<Query> queries = new ArrayList<>();
    if (hasUserIds) {
      queries.add(createQuery(userIds));
    }
    if (hasGroupIds) {
      queries.add(createQuery().in("groupIds", groupIds));
    }

    Query query;
    if (queries.size() == 1) {
      query = queries.get(0);
    } else {
      query = new Query().or(queries);
    }

    if (excludedUserId != null) {
      // The exclusion is ANDed around the whole query, so it removes the user even when they match
      // through a group.
      query = new Query().and(query, new Query().notEqual("_id", excludedUserId));
    }
    query.orderAsc(orderField);
    query.limit = limit;

    return findEntities("find-users-limit", query, getStubFields());
  }

  public List<User> findStubByGroupId(ObjectId groupId, String orderField, Long offset, Long pagesize, QueryContext ctx) {
    if (groupId == null) {
      return Collections.<User>emptyList();
    }

    Query query = new Query();
    query.equal("groupIds", groupId);

    if (ctx != null) {
      // The total is counted before sorting and paging. For example, with 57 members, offset 20
      // and page size 10, `ctx` gets 57 while at most 10 stubs come back.
      ctx.setResultSize(count("count-users-in-group", query));
    }

    query.orderAsc(orderField);
    query.page(offset, pagesize);

    return findEntities("find-users-in-group", query, getStubFields());
  }

  /**
   * Uses the same id-or-group criteria as `findStubByIdsAndGroupIds` but has no excluded user, so
   * the count can be one higher than that method's results.
   */
  public long countUsersByIdsAndGroupIds(Collection<ObjectId> userIds, Collection<ObjectId> groupIds) {
    boolean hasUserIds = CollectionUtil.isNotEmptyAndNotNull(userIds);
    boolean hasGroupIds = CollectionUtil.isNotEmptyAndNotNull(groupIds);
    if (!hasUserIds && !hasGroupIds) {
      return 0L;
    }

    List<Query> queries = new ArrayList<>();
    if (hasUserIds) {
      queries.add(createQuery(userIds));
    }
    if (hasGroupIds) {
      queries.add(createQuery().in("groupIds", groupIds));
    }

    Query query;
    if (queries.size() == 1) {
      query = queries.get(0);
    } else {
      query = new Query().or(queries);
    }

    return count("find-users-limit", query);
  }


  public User findById(ObjectId organizationId, ObjectId userId) {
    return findEntity("find-user", createQuery(organizationId, userId));
  }

  public User findByToken(String token) {
    return findEntity("find-user-token", createQuery().equal("token", token));
  }

  /**
   * Matches either the directory account name exactly as given or the lowercased email. Only the
   * account-name comparison is case-sensitive.
   */
  public User findByExternalUserNameOrEmail(String user) {
    if (user==null) {
      return null;
    }
    String externalUserField = "ldapInfo.samAccountName";
    Query query = createQuery().or(
        createQuery().equal(externalUserField, user),
        createQuery().equal("emailAddressLower", user.toLowerCase())
        );

    return findEntity("find-user-external-user-name", query);
  }

  public User findByMailAddressIgnoreCase(String mailAddress) {
    if (mailAddress == null) {
      return null;
    }

    // Relies on `emailAddressLower` holding the lowercased address, so both sides compare in lower
    // case.
    String mailAddressLowerCase = mailAddress.toLowerCase();
    return findEntity("find-user-email", createQuery().equal("emailAddressLower", mailAddressLowerCase));
  }

  public List<User> findByFilter(Organization organization, boolean includeSystemUser, String searchQuery, ObjectId groupId, Long offset, Long pagesize, QueryContext ctx) {
    // we want to search for searchQuery regardless of the case
    Query query;
    if (organization != null) {
      if (includeSystemUser) {
        query = createQuery();
        List<ObjectId> userIds = new LinkedList<>();
        if (organization.memberIds != null) {
          userIds.addAll(organization.memberIds);
        }
        if (includeSystemUser && organization.systemUserIds != null) {
          userIds.addAll(organization.systemUserIds);
        }
        if (userIds.isEmpty()) {
          // Returns early because an empty id list could never match.
          return new LinkedList<>();
        }
        query.in("_id", userIds);
      } else {
        query = createQuery(organization.id, null);
      }
    } else {
      query = createQuery();
    }
    if (!includeSystemUser) {
      // Excludes any user that has a `systemUser` field at all.
      query.doesNotExist("systemUser");
    }

    if (searchQuery != null && !searchQuery.isEmpty()) {
      // Adds one OR clause per whitespace-separated term, matching email, first name or last name.
      // For example, "ann lee" yields two clauses.
      List<Pattern> namePatterns = createUserFilterPattern(searchQuery);
      for (Pattern namePattern: namePatterns) {
        query.or(new Query().equal("emailAddressLower",namePattern), new Query().equal("firstName",namePattern), new Query().equal("lastName",namePattern));
      }
    }

    if (groupId != null) {
      query.equal("groupIds", groupId);
    }

    if (ctx != null) {
      // Counted before sorting and paging, so the context receives the total match count.
      ctx.setResultSize(count("count-users-filter", query));
    }

    query.orderAsc("lastName").page(offset, pagesize);

    return findEntities("find-users-filter", query);
  }

  public User findByLdapGuid(String guid) {
    Query query = createQuery().equal("ldapInfo.guid", guid);
    return findEntity("find-user-by-ldap-guid", query);
  }

  /**
   * find user by email address if this user has no ldapInfo stored
   */
  public User findByLdapEmailAddress(String emailAddress) {
    // Returns null for null input rather than querying.
    if (emailAddress==null) {
      return null;
    }
    String emailAddressLowerCase = emailAddress.toLowerCase();
    Query query = createQuery()
        .equal("emailAddressLower", emailAddressLowerCase)
        .doesNotExist("ldapInfo");
    return findEntity("find-user-by-ldap-email", query);
  }

  /**
   * Returns ids of directory-linked users in the organization whose guid is not in the list. For
   * example, with guids [a, b], a linked user with guid c is returned. Users without `ldapInfo`
   * never match because of the `exists` condition.
   */
  public List<ObjectId> findUserIdsWithoutLdapGuids(ObjectId organizationId, List<String> ldapGuids) {
    Query query =
      new Query()
        .equal("organizationIds", organizationId)
        .exists("ldapInfo")
        .nin("ldapInfo.guid", ldapGuids);
    return distinct("_id", query, ObjectId.class);
  }

  /**
   * Returns the distinct ids of organization members that carry no `ldapInfo`.
   */
  public List<ObjectId> findUserIdsWithoutLdapInfo(ObjectId organizationId) {
    Query query =
      new Query()
        .equal("organizationIds", organizationId)
        .doesNotExist("ldapInfo");
    return distinct("_id", query, ObjectId.class);
  }

  public List<ObjectId> findUserIdsByLdapDns(ObjectId organizationId, Collection<String> dns) {
    // An empty `dn` list returns early without querying.
    if (dns==null || dns.isEmpty()) {
      return Collections.emptyList();
    }
    Query query =
        createQuery()
          .equal("organizationIds", organizationId)
          .exists("ldapInfo")
          .in("ldapInfo.dn", dns);
    return distinct("_id", query, ObjectId.class);
  }

  /**
   * Same per-user license rendering as `findByIdsResolvingAdmins`, applied only to the filtered
   * page.
   */
  public List<User> findByFilterResolvingAdmins(
    Organization organization, User actor, boolean includeSystemUser, boolean isAdmin, String name, ObjectId groupId, Long offset, Long pagesize, QueryContext ctx) {

    List<User> users = findByFilter(organization, includeSystemUser, name, groupId, offset, pagesize, ctx);
    for (User user: users) {
      LicenseStore licenseStore = resolve(LicenseStore.class);
      boolean updateLicenses = organization != null && isAdmin;
      List<License> licenses = updateLicenses ? licenseStore.findLicensesForUser(organization.id,user.id,false) : null;
      user.render(organization, actor, licenses);
    }
    return users;
  }

  private List<Pattern> createUserFilterPattern(String searchQuery) {
    // Splits on single spaces, so "ann  lee" yields ["ann", "", "lee"]. The empty term compiles to
    // a pattern that matches any value.
    searchQuery = searchQuery.trim();
    String[] terms = searchQuery.split(" ");

    List<Pattern> patterns = new LinkedList<>();

    for (String term : terms) {
      // Quoting makes characters such as "." or "+" literal. Matching is case-insensitive and
      // unanchored, so "lee" also matches "Fleet".
      patterns.add(Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE));
    }

    return patterns;
  }

  public List<User> findStubsByOrganization(ObjectId organizationId) {
    return findEntities("find-users-organization", createQuery(organizationId, null), getStubFields());
  }

  @Override
  public boolean existsInOrganization(ObjectId organizationId, ObjectId userId) {
    // True when at least one user matches both the organization and the id.
    return count("count-users", createQuery(organizationId, userId)) != 0;
  }

  public List<User> findSystemAdmins() {
    return findEntities("find-users-systemadmin", createQuery().equal("systemAdmin", true), getStubFields());
  }

  public User findAndSetToken(String mail, String token) {
    if (mail == null) {
      return null;
    }
    String mailLower = mail.toLowerCase();
    // Email matching is case-insensitive; a null address returns null before querying.
    return findAndModifyEntity("modify-user-token", createQuery().equal("emailAddressLower", mailLower), createUpdate().set("token", token), User.class);
  }

  public User findAndSetToken(ObjectId id, String token) {
    return findAndModifyEntity("modify-user-token", createQuery(id), createUpdate().set("token", token), User.class);
  }

  public User updateUser(Patch patch) {
    return findAndModifyEntity("modify-user", patch.getQuery(), patch.getUpdate(), User.class);
  }

  /**
   * Null mail is a no-op. The `PasswordReset` is serialized by `mongoMapper` and stored whole
   * under `passwordReset`.
   */
  public void updateSetPasswordReset(String mail, PasswordReset passwordReset) {
    if (mail == null) {
      return;
    }

    String mailLower = mail.toLowerCase();
    DBObject dbPasswordReset = (DBObject) mongoMapper.write(passwordReset);

    findAndModifyEntity("modify-user-password", createQuery().equal("emailAddressLower", mailLower), createUpdate().set("passwordReset", dbPasswordReset));
  }

  /**
   * The code matches only if the reset was sent after `maxAge`. For example, with `maxAge` set to
   * now minus 24 hours, a reset sent 25 hours ago fails. One modification sets the hash and token
   * and unsets `passwordReset`, so the code cannot be used twice. `maxAge` must be non-null.
   */
  public User updatePassword(String code, LocalDateTime maxAge, String passwordHash, String token) {
    return findAndModifyEntity("modify-user-password",createQuery()
      .equal("passwordReset.code", code)
      .gt("passwordReset.sent", maxAge.toDate()), createUpdate().set("passwordHash", passwordHash).set("token", token).unset("passwordReset"), User.class);
  }

  public void updateAddOrganization(ObjectId userId, ObjectId organizationId) {
    // `push` appends even if the id is already present, so repeated calls store duplicates.
    findAndModifyEntity("modify-user-add-organization", createQuery(userId), createUpdate().push("organizationIds", organizationId));
  }

  public void updateAddOrganizations(ObjectId userId, ObjectId organizationId) {
    // `addToSet` leaves the array unchanged when the id is already present.
    findAndModifyEntity("modify-user-add-organization", createQuery(userId), createUpdate().addToSet("organizationIds", organizationId));
  }

  /**
   * Runs as a single multi update, so it changes every one of the matching members.
   */
  public void updateRemoveOrganizationFromMembers(List<ObjectId> members, ObjectId organizationId) {
    update("modify-user-remove-organization", createQuery(members), createUpdate().pull("organizationIds", organizationId), true);
  }

  public User removeOrganizationFromUser(ObjectId userId, ObjectId organizationId) {
    // `pull` removes every occurrence of the organization id from this user's array.
    return findAndModifyEntity("modify-user-remove-organization", createQuery(userId), createUpdate().pull("organizationIds", organizationId), User.class);
  }

  public void addGroup(ObjectId userId, ObjectId groupId) {
    // `addToSet` makes repeated calls idempotent.
    findAndModifyEntity("modify-user-add-group", createQuery(userId), createUpdate().addToSet("groupIds", groupId));
  }

  public void addGroup(Collection<ObjectId> userIds, ObjectId groupId) {
    // Null or empty input returns without issuing an update.
    if (userIds == null || userIds.isEmpty()) {
      return;
    }
    // Runs as a multi update over all listed users.
    update("modify-users-add-group", createQuery()._ids(userIds), createUpdate().addToSet("groupIds", groupId), true);
  }

  public void deleteGroup(ObjectId userId, ObjectId groupId) {
    // `pull` removes every occurrence of the group id.
    findAndModifyEntity("modify-user-remove-group", createQuery(userId), createUpdate().pull("groupIds", groupId));
  }

  public void deleteGroup(Collection<ObjectId> userIds, ObjectId groupId) {
    if (userIds == null || userIds.isEmpty()) {
      return;
    }

    update("modify-users-remove-group", createQuery()._ids(userIds), createUpdate().pull("groupIds", groupId), true);
  }

  public void deleteGroups(ObjectId userId, List<ObjectId> groupIds) {
    // `pullAll` removes every occurrence of each listed group id in one update.
    findAndModifyEntity("modify-user-remove-groups", createQuery(userId), createUpdate().pullAll("groupIds", groupIds));
  }

  public void deleteGroupFromAllUsers(ObjectId groupId) {
    // Only users holding the group are matched, and the multi flag clears it from all of them.
    update("update-users-remove-groups", createQuery().equal("groupIds", groupId), createUpdate().pull("groupIds", groupId), true);
  }

  /**
   * Mutates `user.preferences` in place and writes the same changes to the database. If the user
   * has none, the whole update map is set as-is. Otherwise each non-null value sets
   * `preferences.<key>` and each null value unsets it. For example, {"theme":"dark","lang":null}
   * sets `theme` and removes `lang`. Returns the merged map, or null when both maps are null.
   */
  public Map<String,Object> updatePreferences(User user, Map<String,Object> preferenceUpdates) {
    Map<String,Object> preferences = user.preferences;
    if (preferenceUpdates!=null) {
      Update updates = createUpdate();
      if (preferences==null) {
        updates.set("preferences", preferenceUpdates);
        preferences = preferenceUpdates;
      } else {
        for (String key: preferenceUpdates.keySet()) {
          Object value = preferenceUpdates.get(key);
          if (value!=null) {
            updates.set("preferences."+key, value);
            preferences.put(key,value);
          } else {
            updates.unset("preferences."+key);
            preferences.remove(key);
          }
        }
      }
      // Skips the write when nothing changed, e.g. for an empty update map.
      if (!updates.isEmpty()) {
        findAndModifyEntity("modify-user-preferences", createQuery(user.id), updates);
      }
    }
    return preferences;
  }

  public void updateSetDisabled(ObjectId userId, boolean disabled) {
    Update update = createUpdate();
    // `disabled` is stored only as true; enabling removes the field, so its absence means enabled.
    if (disabled) {
      update.set("disabled", true);
    } else {
      update.unset("disabled");
    }
    findAndModifyEntity("modify-user-disable", createQuery(userId), update);
  }

  public List<User> findSystemUsers() {
    return findEntities("find-system-users", createQuery().equal("systemUser", true));
  }

  public List<ObjectId> findSystemUserIds() {
    // Returns the distinct ids of users flagged as system users.
    return distinct("_id", createQuery().equal("systemUser", true), ObjectId.class);
  }

  public void ensureSystemUserExists(OnPremiseConfiguration.SystemUserConfig config) {
    log.info("Creating / updating system user: " + config.getName() + " (" + config.getMail() + ")");

    User user = findByMailAddressIgnoreCase(config.getMail());
    if (user == null) {
      // A null name defaults to "System User". Only the first two words are used, so "Build Robot
      // Two" gives first name "Build" and last name "Robot".
      String[] names =  config.getName() != null ? config.getName().split(" ") : new String[] {"System", "User"};
      user = new User()
        .emailAddress(config.getMail())
        .systemUser(true)
        .firstName(names[0])
        .lastName(names.length > 1 ? names[1] : null)
        .color(config.getColor())
        .passwordHash(BCrypt.hashpw(config.getPassword(), BCrypt.gensalt()));
      insert(user);

      if (config.getImagePath() != null) {
        // The image is resolved from the classpath. A missing resource or any failure while
        // storing the picture is only logged, and setup continues without an image.
        URL url = User.class.getClassLoader().getResource(config.getImagePath());
        try {
          File image = new File(url.toURI());
          Map<String, Object> fields = new HashMap<>();
          fields.put("pu", user.id);

          if (image.exists()) {
            resolve(UserController.class).storePicture(image, fields);
          }
        } catch (Exception e) {
          log.error("Cannot create system user image.", e);
        }
      }
    }

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    // Once a stored picture exists, the color is cleared.
    if (fileSystem.findPictureByUserId(user.id) != null) {
      user.color(null);
    }

    // Rehashes only when the configured password no longer matches, so an unchanged password keeps
    // its stored hash.
    if (!BCrypt.checkpw(config.getPassword(), user.passwordHash)) {
      user.passwordHash(BCrypt.hashpw(config.getPassword(), BCrypt.gensalt()));
    }

    // Configured permissions replace any the user had, plus one `OwnPackagePermission` when
    // packages are configured.
    List<Permission> permissions;
    if (config.getPermissions() == null) {
      permissions = new LinkedList<>();
    } else {
      permissions = new LinkedList<>(config.getPermissions());
    }
    if (config.getPackages() != null) {
      permissions.add(new OwnPackagePermission().packages(config.getPackages()));
    }
    user.permissions(permissions);

    // Replaces all stored preferences with notifications turned off. `save` then runs
    // `ensureDefaultPreferences` on this map.
    Map<String, Object> prefs = new HashMap<>();
    prefs.put("notifications", false);
    prefs.put("batchNotifications", false);
    user.preferences = prefs;

    save(user);


    LicenseManager licenseManager = dependencies.get(LicenseManager.class);
    // For every organization, the user is added as a system user and the organization is saved.
    // Its licenses are released first and then ensured again, in that order.
    for (Organization organization :resolve(OrganizationStore.class).findAll()) {
      organization.addSystemUser(user.id);
      resolve(OrganizationStore.class).save(organization);
      licenseManager.releaseLicenses(organization, user.id);

      licenseManager.ensureSystemUserLicenses(organization, com.google.common.collect.Lists.newArrayList(user), user);
    }
  }

  public void removeUserGroupId(ObjectId organizationId, ObjectId memberId, ObjectId groupId) {
    // Matches only when the member belongs to the organization; otherwise nothing changes.
    final Query query = new Query().equal("organizationIds", organizationId)._id(memberId);
    final Update update = new Update().pull("groupIds", groupId);
    update("remove-user-group-id", query, update);
  }

  public User addMemberGroupId(ObjectId organizationId, ObjectId memberId, ObjectId groupId) {
    final Query query = new Query().equal("organizationIds", organizationId)._id(memberId);
    final Update update = new Update().addToSet("groupIds", groupId);
    // `addToSet` avoids duplicate group ids. The member must belong to the organization to be
    // matched.
    return findAndModify("add-user-group-id", query, update);
  }
}
