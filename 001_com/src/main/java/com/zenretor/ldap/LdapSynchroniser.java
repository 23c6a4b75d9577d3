/*
 * Mirrors one organization's LDAP directory into the local user, group and organization stores.
 * sync() runs three steps in a fixed order: users first, then organization administrators, then
 * groups. The later steps look up local users by their LDAP DNs, so they rely on the user step
 * having already saved those users with their LDAP info. Each step reloads the organization from
 * the store and reports counts and problems into the shared syncResult. validateConfiguration() is
 * a separate, staged path that checks the configuration, the connection and the directory
 * contents, and returns its own result.
 */
package com.zenretor.ldap;

import static com.zenretor.util.I18nUtil.i18n;

import com.zenretor.business.Identities;
import com.zenretor.controllers.OrganizationController;
import com.zenretor.controllers.model.LdapGroup;
import com.zenretor.controllers.model.LdapUser;
import com.zenretor.ldap.validation.LdapSynchronisationResult;
import com.zenretor.ldap.validation.LdapValidationResult;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.util.ListDiff;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class synchronises the users, groups and organization administrators of an organization from a given LDAP.
 */
public class LdapSynchroniser {

  private static final Logger log = LoggerFactory.getLogger(LdapSynchroniser.class);

  private LdapConfiguration configuration;
  private LdapConnector connector;
  /**
   * Taken once from the configuration and used to scope every store query, membership change and
   * license lookup.
   */
  private final ObjectId organizationId;
  private UserStore userStore;
  private GroupStore groupStore;
  private OrganizationStore organizationStore;
  private OrganizationController organizationController;
  private LicenseManager licenseManager;
  /**
   * Replaced by each sync() call; the public sync and license methods report into it, so calling
   * them before any sync() dereferences a null field.
   */
  private LdapSynchronisationResult syncResult;


  public LdapSynchroniser(LdapConnector ldapConnector, LdapConfiguration ldapConfiguration, Dependencies dependencies) {
    this.configuration = ldapConfiguration;
    this.connector = ldapConnector;
    this.organizationId = ldapConfiguration.getOrganizationId();
    this.userStore = dependencies.get(UserStore.class);
    this.groupStore = dependencies.get(GroupStore.class);
    this.organizationStore = dependencies.get(OrganizationStore.class);
    this.organizationController = dependencies.get(OrganizationController.class);
    this.licenseManager = dependencies.get(LicenseManager.class);
  }

  /**
   * Starts the synchronisation.
   */
  public LdapSynchronisationResult sync() {
    log.debug("Starting LDAP synchronisation for organization " + organizationId);
    // A fresh result per run keeps counters from adding up across runs.
    syncResult = new LdapSynchronisationResult();
    try {
      syncUsers();
      syncOrganizationAdministrators();
      syncGroups();
    } catch (Exception e) {
      log.error("Error during LDAP synchronisation.", e);
      syncResult.error(i18n("Unknown error occurred."), e);
    }
    log.debug("Finished LDAP synchronisation for organization " + organizationId);
    return syncResult;
  }

  /**
   * Synchronises the users of an organization.
   * Creates new users, updates the properties of existing users and removes all obsolete users from the organization.
   */
  public void syncUsers() {
    log.debug("Started syncing LDAP users.");

    List<LdapUser> ldapUsers = connector.getUsers();
    Organization organization = organizationStore.findById(organizationId);

    // The guids of invalid LDAP users, where set, are also in this list, so a local user matching
    // a skipped entry is kept rather than removed.
    List<String> ldapUserGuids = ldapUsers.stream().map(ldapUser -> ldapUser.guid).collect(Collectors.toList());
    List<ObjectId> removedUserIds = userStore.findUserIdsWithoutLdapGuids(organizationId, ldapUserGuids);
    for (ObjectId userId : removedUserIds) {
      organizationController.removeUser(null, organization, userId);
      syncResult.removedUser();
    }

    for (LdapUser ldapUser : ldapUsers) {
      log.debug("Syncing user " + ldapUser.dn);

      if (!ldapUser.isValid()) {
        log.error("Cannot synchronise LDAP user because of missing mandatory attributes: " + ldapUser.toString());
        syncResult.warn(i18n("Cannot synchronise LDAP user because of missing mandatory attributes: {0}.", ldapUser.dn));
        continue;
      }

      // Neither lookup takes the organization id: the user is matched by guid first, then by
      // email. This links an existing local account that has the same address.
      User user = userStore.findByLdapGuid(ldapUser.guid);
      if (user == null) {
        user = userStore.findByLdapEmailAddress(ldapUser.emailAddress);
      }

      boolean isAlreadyMember = false;
      if (user != null) {
        // Membership is read before updateUser, because updateUser adds the organization to the
        // user.
        isAlreadyMember = user.organizationIds != null && user.organizationIds.contains(organizationId);
        // Throws IllegalArgumentException when the found user is linked to a different guid, which
        // aborts the whole sync through the handler in sync().
        user = updateUser(user, ldapUser);
        syncResult.updatedUser();
      } else {
        user = createUser(ldapUser);
        syncResult.addedUser();
      }

      userStore.save(user);
      // Skips members who are already in the organization, so the organization-side member list is
      // only updated for newcomers.
      if (!isAlreadyMember) {
        organizationStore.updateAddMember(organizationId, user.getId());
      }

      ensureLicense(organization, user);
    }

    log.debug("Finished syncing LDAP users.");
  }

  /**
   * Synchronises the administrators of an organization.
   */
  public void syncOrganizationAdministrators() {
    log.debug("Started syncing LDAP admin users.");

    List<String> adminDns = connector.getAdminUserDns();
    log.debug("Found LDAP admin DNs: " + adminDns);
    // Admin DNs that match no user of this organization are silently dropped here.
    List<ObjectId> adminIds = userStore.findUserIdsByLdapDns(organizationId, adminDns);
    Organization organization = organizationStore.findById(organizationId);
    List<ObjectId> oldAdminIds = organization.getAdminIds();
    if (oldAdminIds == null) {
      oldAdminIds = new ArrayList<>();
    }

    // don't remove non-LDAP admin users
    List<ObjectId> nonLdapUserIds = userStore.findUserIdsWithoutLdapInfo(organizationId);
    // Existing admins that are local or system users are carried over. For example, old admins [A
    // (local), B (LDAP)] and LDAP admins resolving to [C] give [C, A], and B loses admin rights.
    nonLdapUserIds.addAll(userStore.findSystemUserIds());
    List<ObjectId> nonLdapAdmins = new ArrayList<>(oldAdminIds);
    nonLdapAdmins.retainAll(nonLdapUserIds);
    adminIds.addAll(nonLdapAdmins);

    // List.equals is order-sensitive, so the same admins in another order still cause a save.
    if (adminIds != null && !adminIds.isEmpty() && !adminIds.equals(oldAdminIds)) {
      organization.adminIds = adminIds;
      organizationStore.save(organization);
    } else if (adminIds == null || adminIds.isEmpty()) {
      log.error("Admins have not been synced, because they would be empty.");
    }

    log.debug("Finished syncing LDAP admin users.");
  }

  /**
   * Deletes groups whose guid no longer appears in LDAP, then creates or updates each LDAP group
   * and replaces its membership with the members resolved from its member DNs.
   */
  public void syncGroups() {
    log.debug("Started syncing LDAP groups.");

    List<LdapGroup> ldapGroups = connector.getGroups();
    Organization organization = organizationStore.findById(organizationId);

    List<String> ldapGroupGuids = ldapGroups.stream().map(ldapGroup -> ldapGroup.guid).collect(Collectors.toList());
    List<ObjectId> removedGroupIds = groupStore.findGroupIdsWithoutLdapGuids(organizationId, ldapGroupGuids);
    for (ObjectId groupId : removedGroupIds) {
      organizationController.deleteGroup(null, organization, groupId);
      syncResult.removedGroup();
    }

    for (LdapGroup ldapGroup : ldapGroups) {
      // Unlike the user lookups, group lookup is scoped to this organization.
      Group group = groupStore.findGroupByLdapGuid(organizationId, ldapGroup.guid);
      if (group != null) {
        group = updateGroup(group, ldapGroup);
        syncResult.updatedGroup();
      } else {
        group = createGroup(ldapGroup);
        syncResult.addedGroup();
      }

      // Saved before group.getId() is used for the membership updates, and saved again once
      // userIds holds the new members.
      groupStore.save(group);

      List<ObjectId> oldMembers = group.getUserIds();
      if (oldMembers == null) {
        oldMembers = new ArrayList<>();
      }

      // Member DNs without a matching user in this organization are dropped, including members
      // skipped as invalid during the user step.
      List<ObjectId> newMembers = userStore.findUserIdsByLdapDns(organizationId, ldapGroup.memberDns);
      ListDiff<ObjectId> memberDiff = ListDiff.of(oldMembers, newMembers);
      // The user-side group references change only by the difference between old and new members,
      // while the group's own list is replaced wholesale below.
      userStore.deleteGroup(memberDiff.deletions, group.getId());
      userStore.addGroup(memberDiff.additions, group.getId());
      group.userIds(newMembers);
      groupStore.save(group);
    }

    log.debug("Finished syncing LDAP groups.");
  }

  /**
   * Builds an unsaved user; the caller saves it. When surname is null, name becomes the last name,
   * so a null surname with the name "Ops Team" gives the last name "Ops Team".
   */
  public User createUser(LdapUser ldapUser) {
    LdapUserInfo info = new ADUserInfo(ldapUser);
    User user = new User()
      .emailAddress(ldapUser.emailAddress)
      .firstName(ldapUser.givenName)
      .lastName(ldapUser.surname == null ? ldapUser.name : ldapUser.surname)
      .color(Identities.getRandomUserColor())
      .organizationId(organizationId)
      .ldapInfo(info);
    return user;
  }

  /**
   * Overwrites email, names and LDAP info from the directory but keeps other local fields such as
   * color.
   */
  public User updateUser(User user, LdapUser ldapUser) {
    if (!isSameUser(user, ldapUser)) {
      throw new IllegalArgumentException(String.format("Local user %s doesn't match the LDAP user %s.", user.emailAddress, ldapUser.dn));
    }

    user.emailAddress(ldapUser.emailAddress)
      .firstName(ldapUser.givenName)
      .lastName(ldapUser.surname == null ? ldapUser.name : ldapUser.surname)
      .ldapInfo(new ADUserInfo(ldapUser));

    if (user.organizationIds == null || !user.organizationIds.contains(organizationId)) {
      user.organizationId(organizationId);
    }

    return user;
  }

  /**
   * Does nothing when the configuration has no license info, and returns early if any existing
   * license already matches it. A failed assignment is recorded and counted, but it does not stop
   * the sync.
   */
  public void ensureLicense(Organization organization, User user) {
    LicenseInfo info = configuration.getLicenseInfo();
    if (info != null) {
      List<License> licenses = licenseManager.findLicensesForUser(organization, user.getId(), true);
      for (License license : licenses) {
        if (license.matches(info)) {
          return; // user has already been assigned a matching license
        }
      }
      boolean assignedLicense = licenseManager.assignLicense(organization.getId(), Lists.newArrayList(info), user.getId());
      if (!assignedLicense) {
        log.error(String.format("Could not assign license to LDAP user %s: %s", user.emailAddress, info.toCompositeString()));
        syncResult.error(i18n("Could not assign license to LDAP user {0}.", user.emailAddress));
        syncResult.userWithoutLicense();
      }
    }
  }

  public Group createGroup(LdapGroup ldapGroup) {
    LdapGroupInfo info = new ADGroupInfo(ldapGroup);
    Group group = new Group()
      .name(ldapGroup.name)
      .organizationId(organizationId)
      .ldapInfo(info);
    return group;
  }

  /**
   * Only the name and LDAP info are refreshed; membership is handled by syncGroups.
   */
  public Group updateGroup(Group group, LdapGroup ldapGroup) {
    if (!isSameGroup(group, ldapGroup)) {
      throw new IllegalArgumentException(String.format("Local group %s doesn't match the LDAP group %s.", group.getName(), ldapGroup.dn));
    }

    group.name(ldapGroup.name)
      .ldapInfo(new ADGroupInfo(ldapGroup));

    return group;
  }

  public boolean isSameUser(User user, LdapUser ldapUser) {
    if (user.getLdapInfo() != null) {
      return user.getLdapInfo().getUniqueId().equals(ldapUser.guid);
    }
    return user.emailAddress.equalsIgnoreCase(ldapUser.emailAddress);
  }

  /**
   * A group without LDAP info never matches, so updateGroup rejects it.
   */
  public boolean isSameGroup(Group group, LdapGroup ldapGroup) {
    return group.getLdapInfo() != null && group.getLdapInfo().getUniqueId().equals(ldapGroup.guid);
  }

  /**
   * Validates all properties of the LDAP configuration before return a {@link LdapValidationResult}.
   * Delegates to {@link LdapConfiguration#validate(LdapValidationResult)} and
   * uses {@link LdapConnector} to check the connection with the LDAP server.
   */
  public LdapValidationResult validateConfiguration() {
    log.debug("Starting LDAP configuration validation.");

    LdapValidationResult result = new LdapValidationResult().valid(true);
    try {
      // Each stage runs only if the previous one passed. The boolean returned by
      // validateUsersAndGroups is ignored because the result object already carries the outcome.
      if (configuration.validate(result)) {
        if (validateConnection(result)) {
          validateUsersAndGroups(result);
        }
      }
    } catch (Exception e) {
      result.error(i18n("Unknown error occurred."), e);
    }

    log.debug("Finished LDAP configuration validation.");
    return result;
  }

  /**
   * Blank RootDSE attributes are recorded as errors but still count as connected; only an
   * LdapInitializationException returns false and skips the user and group checks.
   */
  private boolean validateConnection(LdapValidationResult result) {
    log.debug("Continuing with connection check.");

    boolean canConnect = true;
    try {
      String namingContext = connector.getDefaultNamingContext();
      if (StringUtil.isNullOrWhitespace(namingContext)) {
        result.error(i18n("Cannot access the attribute \"defaultNamingContext\" of the RootDSE."));
      }
      String rootDomainContext = connector.getRootDomainNamingContext();
      if (StringUtil.isNullOrWhitespace(rootDomainContext)) {
        result.error(i18n("Cannot access the attribute \"rootDomainNamingContext\" of the RootDSE."));
      }
      String schemaContext = connector.getSchemaNamingContext();
      if (StringUtil.isNullOrWhitespace(schemaContext)) {
        result.error(i18n("Cannot access the attribute \"schemaNamingContext\" of the RootDSE."));
      }
    } catch (LdapInitializationException e) {
      canConnect = false;
      result.error(i18n("Couldn't connect to the directory service."), e);
    }
    return canConnect;
  }

  private boolean validateUsersAndGroups(LdapValidationResult result) {
    log.debug("Continuing with user and group check.");

    // The existence check comes first, so a missing DN gets the "does not exist" error rather than
    // the "not a group" error.
    if(connector.exists(configuration.getUserGroupDn())) {
      if (!connector.isGroup(configuration.getUserGroupDn())) {
        result.errorInField(i18n("The configured user group is not an Active Directory group."), "userGroupDn");
      }
    } else {
      result.errorInField(i18n("The configured user group does not exist."), "userGroupDn");
    }

    List<LdapUser> ldapUsers = connector.getUsers();
    // Collected for the admin check further down; when no users are found it stays empty, so every
    // admin DN then counts as unknown.
    List<String> userDns = new LinkedList<>();
    if (ldapUsers.isEmpty()) {
      result.error(i18n("Found no users to synchronise."));
    } else {
      result.info(i18n("Found {0} users to synchronise.", ldapUsers.size()));
      int usersWithoutEmail = 0;
      for (LdapUser user : ldapUsers) {
        userDns.add(user.dn);
        if (StringUtil.isNullOrWhitespace(user.emailAddress)) {
          result.warn(i18n("User {0} has no \"mail\" attribute defined and will not be synchronised.", user.dn));
          ++usersWithoutEmail;
        }
      }
      if (usersWithoutEmail > 0) {
        result.warn(i18n("Found {0} without \"mail\" attribute.", usersWithoutEmail));
      }
    }

    LicenseInfo configuredInfo = configuration.getLicenseInfo();
    List<LicenseInfo> licenseInfos = licenseManager.getAggregatedLicenseInfo(organizationId);
    // Keeps only the organization's aggregated licenses that match the configured selection; no
    // match means no usable license was chosen.
    List<LicenseInfo> matchingInfos = licenseInfos.stream().filter(info -> info.matches(configuredInfo)).collect(Collectors.toList());
    if (matchingInfos.isEmpty()) {
      result.errorInField(i18n("No valid license has been selected."), "licenseInfo");
    } else {
      if (configuration.getLicenseInfo().isGenerator == null) {
        // Sums the seats of the matching licenses and ignores null counts. For example, 10, null
        // and 5 give 15, so 20 LDAP users would trigger the warning. Users without email are still
        // counted here, although they will not be synchronised.
        int licenseCount = matchingInfos.stream().map(info -> info.number).filter(Objects::nonNull).reduce((x, y) -> x + y).orElse(0);
        if (licenseCount < ldapUsers.size()) {
          result.warn(i18n("The number of available licenses is insufficient. " +
                  "You want to synchronise {0} users but have only {1} licenses.", ldapUsers.size(), licenseCount));
        }
      }
      // Only an expiration date in the past counts; a null date never expires.
      if (configuredInfo.expirationDate != null && Time.now().isAfter(configuredInfo.expirationDate)) {
        result.error(i18n("The selected license is expired."));
      }
    }

    if(connector.exists(configuration.getAdminGroupDn())) {
      if (!connector.isGroup(configuration.getAdminGroupDn())) {
        result.errorInField(i18n("The configured admin user group is not an Active Directory group."), "adminGroupDn");
      }
    } else {
      result.errorInField(i18n("The configured admin user group does not exist."), "adminGroupDn");
    }

    List<String> adminUserDns = connector.getAdminUserDns();
    if (adminUserDns.isEmpty()) {
      result.error(i18n("Found no admin users to synchronise."));
    } else {
      result.info(i18n("Found {0} admin users to synchronise.", adminUserDns.size()));
      // For example, 3 admin DNs with 1 missing from the user DNs gives a warning naming 1; if all
      // 3 are missing, it is an error instead.
      List<String> unknownAdminDns = adminUserDns.stream()
        .filter(adminUserDn -> !userDns.contains(adminUserDn))
        .collect(Collectors.toList());
      if(!unknownAdminDns.isEmpty()) {
        if(unknownAdminDns.size() == adminUserDns.size()) {
          result.error(i18n("None of the members of the admin user group is part of the synchronised users group."));
        } else {
          result.warn(i18n("Found {0} unknown admin users which aren't part of the synchronised users group.", unknownAdminDns.size()));
        }
      }
    }

    // Group synchronisation is optional, so these checks run only when a group of groups is
    // configured, and finding no groups is only informational.
    if(StringUtil.isNotNullOrWhitespace(configuration.getGroupGroupDn())) {
      if(connector.exists(configuration.getGroupGroupDn())) {
        if (!connector.isGroup(configuration.getGroupGroupDn())) {
          result.errorInField(i18n("The configured group of groups is not an Active Directory group."), "groupGroupDn");
        }
      } else {
        result.errorInField(i18n("The configured group of groups does not exist."), "groupGroupDn");
      }

      List<LdapGroup> ldapGroups = connector.getGroups();
      if (ldapGroups.isEmpty()) {
        result.info(i18n("Found no groups to synchronise."));
      } else {
        result.info(i18n("Found {0} groups to synchronise.", ldapGroups.size()));
      }
    }

    return result.isValid();
  }

}
