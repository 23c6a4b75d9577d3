/*
 * Loads a signed license configuration from a classpath XML resource into in-memory maps of
 * license types and profiles, then uses those maps to validate and drive license work that is
 * handed to the license, generator, feature and organization stores. brew chooses the resource
 * from the on-premise development flag, configures from it, and only then fetches the stores from
 * the Brewery, so store-backed methods need brew (or the stores set some other way) before use.
 * Assignment paths check for a valid license the user already holds, then an unused pooled
 * license, then a generator, and on success may add licenses from auto-assign generators. The
 * shared-pool flag is passed to many store calls and, for created licenses, decides whether they
 * carry the organization id.
 */
package com.zenretor.model.license;

import com.zenretor.Configuration;
import com.zenretor.OnPremiseConfiguration;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.aggregations.LicenseExpirationInfo;
import com.zenretor.model.license.configuration.LicenseConfiguration;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.model.license.configuration.LicenseType;
import com.zenretor.model.permissions.LicenseAssignmentPermission;
import com.zenretor.model.permissions.LicenseProfilePermission;
import com.zenretor.model.permissions.OwnPackagePermission;
import com.zenretor.model.permissions.Permission;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.FeatureStore;
import com.zenretor.product.db.stores.LicenseGeneratorStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.Xml;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.mongodb.DB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Implements Brewable, so the Brewery calls brew to load configuration and hand over the stores
 * this class delegates to.
 */
public class LicenseManager implements Brewable {

  private static final Logger LOG = LoggerFactory.getLogger(LicenseManager.class);

  private static final String LICENSE_CONFIGURATION_XML = "licenseConfiguration.xml";

  /**
   * License types keyed by type id; most validity checks in this class look ids up here, so their
   * results change when configure replaces the map.
   */
  private Map<String,LicenseType> licenseTypes = new HashMap<>();
  /**
   * Ids of types whose sendExpirationWarning flag is set; getAggregatedLicenseExpirationInfo uses
   * this set to limit its query.
   */
  private Set<String> warningTypes = new HashSet<>();
  /**
   * Profiles keyed by profile id, looked up by activateLicenseProfile and isPublicLicenseProfile.
   */
  private Map<String,LicenseProfile> licenseProfiles = new HashMap<>();
  /**
   * The single profile flagged as default, or null; configure rejects a configuration with two
   * defaults.
   */
  private LicenseProfile defaultProfile = null;
  /**
   * When true, createLicenses stores licenses with a null organization id and hasUnusedLicenses
   * queries the stores instead of answering true outright.
   */
  private boolean useSharedPool;
  
  private LicenseStore licenseStore;
  private LicenseGeneratorStore licenseGeneratorStore;
  private FeatureStore featureStore;
  private OrganizationStore organizationStore;
  
  /**
   * Configuration is loaded before the stores are fetched, so an unreadable or unsigned file fails
   * startup before any store is touched.
   */
  public void brew(Brewery brewery) {
    Configuration configuration = brewery.get(Configuration.class);
    boolean onPremiseDevelopment = configuration.onpremiseConfig.isDevelopment();
    if (onPremiseDevelopment) {
      configure("licenseConfiguration.onpremise.xml");
    } else {
      configure(LICENSE_CONFIGURATION_XML);
    }
    
    licenseStore = brewery.get(LicenseStore.class);
    licenseGeneratorStore = brewery.get(LicenseGeneratorStore.class);
    featureStore = brewery.get(FeatureStore.class);
    organizationStore = brewery.get(OrganizationStore.class);
  }

  /**
   * parseLicenseConfiguration throws rather than returning on a missing or invalid file, so this
   * either configures fully or propagates a RuntimeException.
   */
  public void configure(String licenseFile) {
    LicenseConfiguration configuration = parseLicenseConfiguration(licenseFile);
    configure(configuration);
  }
  
  /**
   * A null type list or null profile list leaves the earlier map untouched, so a partial
   * configuration only replaces the parts it contains; useSharedPool, however, is overwritten
   * every time.
   */
  public void configure(LicenseConfiguration configuration) {
    if (configuration == null) {
      throw new IllegalArgumentException("License configuration cannot be null.");
    }
    if (configuration.getLicenseTypes() != null) {
      // Cleared first so a new type list replaces the old one instead of merging with it.
      licenseTypes.clear();
      warningTypes.clear();
      for (LicenseType type : configuration.getLicenseTypes()) {
        if (!isValidConfig(type)) {
          throw new IllegalArgumentException("LicenseManager initialization failed: The license type "+type.getId()+" is invalid.");
        }
        // A duplicate id overwrites the earlier entry in the map.
        licenseTypes.put(type.getId(), type);
        if (type.sendExpirationWarning()) {
          warningTypes.add(type.getId());
        }
      }
    }
  
    // Profiles are read after types because isValidConfig(profile) checks each nested type id
    // against licenseTypes; reversing the two blocks would validate profiles against the old
    // types.
    if (configuration.getLicenseProfiles() != null) {
      defaultProfile = null;
      licenseProfiles.clear();
      for (LicenseProfile profile: configuration.getLicenseProfiles()) {
        if (!isValidConfig(profile)) {
          throw new IllegalArgumentException("LicenseManager initialization failed: The license profile "+profile.getId()+" is invalid.");
        }
        licenseProfiles.put(profile.getId(), profile);
        // A second profile flagged as default aborts configuration, keeping defaultProfile
        // unambiguous for activateLicenseProfile with a null id.
        if (profile.isDefault()) {
          if (defaultProfile == null) {
            defaultProfile = profile;
          } else {
            throw new IllegalArgumentException("LicenseManager initialization failed: More than one default license profile is configured.");
          }
        }
      }
    }
    useSharedPool = configuration.useSharedPool();
  }

  public List<LicenseType> getLicenseTypes() {
    // Returns a new list, so callers cannot change the map; order follows HashMap iteration.
    return new ArrayList<>(licenseTypes.values());
  }

  /**
   * Collects ids of every configured type whose isSystemLicense flag is set; empty if there are
   * none.
   */
  Set<String> getSystemLicenseTypes() {
    Set<String> systemTypes = new HashSet<>();
    for (LicenseType type : licenseTypes.values()) {
      if (type.isSystemLicense()) {
        systemTypes.add(type.getId());
      }
    }
    return systemTypes;
  }
  
  /**
   * Falls back to the given id when it is null or unknown, e.g. an unconfigured "x" yields "x", so
   * callers always get something to display.
   */
  public String getLicenseTypeTitle(String type) {
    if (type != null) {
      LicenseType lt = licenseTypes.get(type);
      if (lt != null) {
        return lt.getName();
      }
    }    
    return type;
  }

  public List<LicenseProfile> getLicenseProfiles() {
    return new ArrayList<>(licenseProfiles.values());
  }
  
  public boolean isValidLicenseType(String type) {
    return type != null
            && licenseTypes.containsKey(type);
  }
  
  /**
   * True only for a known type whose type string is exactly "user"; null or unknown ids yield
   * false.
   */
  public boolean isValidUserLicenseType(String type) {
    if (type != null) {
      LicenseType lt = licenseTypes.get(type);
      return lt != null && ("user".equals(lt.getType()));
    }
    return false;
  }
  
  /**
   * Adds the invitationAllowed requirement to the user-type check above.
   */
  public boolean isValidInvitationLicenseType(String type) {
    if (type != null) {
      LicenseType lt = licenseTypes.get(type);
      return lt != null && ("user".equals(lt.getType())) && lt.invitationAllowed();
    }
    return false;
  }
  
  /**
   * A public type is a user license that allows invitations and needs no permission; these flags
   * are the ones getSortedPublicLicenseTypes filters on, apart from using isUserLicense here.
   */
  public boolean isValidPublicLicenseType(String type) {
    if (type != null) {
      LicenseType lt = licenseTypes.get(type);
      if (lt != null && lt.isUserLicense() && lt.invitationAllowed() && !lt.requiresPermission()) {
        return true;
      }
    }
    return false;
  }
  
  public boolean useSharedLicensePool() {
    return useSharedPool;
  }

  /**
   * Without a shared pool this answers true without querying; with one, the pool flag passed to
   * the stores is true, and the result is true if an unused license or a valid generator exists.
   */
  public boolean hasUnusedLicenses(ObjectId organizationId) {
    return !useSharedLicensePool()
            || licenseStore.hasUnusedLicense(organizationId, useSharedLicensePool())
            || licenseGeneratorStore.hasValidGenerator(organizationId, useSharedLicensePool());
  }
  
  public boolean hasAnyValidLicense(Organization organization, User user) {
    return licenseStore.hasAnyValidLicense(organization.id, user.id);
  }

  /**
   * A null profileId selects the default profile. Outcomes: a found, not yet active profile is
   * created and activated; an active one throws PROFILE_ALREADY_ACTIVATED; an unknown id throws
   * UNKNOWN_PROFILE; a null id with no default returns false.
   */
  public boolean activateLicenseProfile(String profileId, Organization organization, User actor) throws LicenseProfileActivationException {
    LicenseProfile profile;
    if (profileId != null) {
      profile = licenseProfiles.get(profileId);
    } else {
      profile = getDefaultProfile();
    }
    if (profile != null && !organization.hasLicenseProfile(profile.getId())) {
      if (!checkProfilePermission(organization, actor, profile)) {
        throw new LicenseProfileActivationException(LicenseProfileActivationException.Reason.PERMISSION_REQUIRED);
      }
      List<LicenseInfo> initialInfo = new LinkedList<>();
      // Each license config creates getNumber() empty licenses; only the first one's info is kept
      // for initial assignment, since that info describes type and packages and assignment then
      // draws any matching unused license.
      for (LicenseProfile.LicenseConfig config : profile.getLicenses()) {
        List<License> licenses = createLicenses(organization, config);
        if (config.assignOnActivation() && licenses != null && licenses.size() > 0) {
          initialInfo.add(licenses.get(0).toLicenseInfo());
        }
      }
      // A generator created here contributes its info only when its config asks for assignment on
      // activation; a null generator (invalid config) is skipped.
      for (LicenseProfile.GeneratorConfig config : profile.getGenerators()) {
        LicenseGenerator generator = createGenerator(organization, config);
        if (generator != null && config.assignOnActivation()) {
          initialInfo.add(generator.toLicenseInfo());
        }
      }
      
      // The profile is recorded in the store and on the passed organization object before members
      // receive licenses, so the caller's object matches what was persisted.
      organizationStore.updateAddLicenseProfile(organization.id, profile.getId());
      organization.addLicenseProfile(profile.getId());
      boolean assignedOne = false;
      // Every initial info is offered to all members and invitees; the result is true if at least
      // one of those assignments succeeded.
      for (LicenseInfo info : initialInfo) {
        if (assignToAllMembers(organization, info, actor)) {
          assignedOne = true;
        }
      }
      
      return assignedOne;
    } else if (profile != null) {
      throw new LicenseProfileActivationException(LicenseProfileActivationException.Reason.PROFILE_ALREADY_ACTIVATED);
    } else if (profileId != null) {
      throw new LicenseProfileActivationException(LicenseProfileActivationException.Reason.UNKNOWN_PROFILE);
    }
    return false;
  }
  
  /**
   * Members receive assigned licenses and invitees receive reservations; a null member or
   * invitation list is skipped, and the result is true if any single assignment or reservation
   * succeeded.
   */
  public boolean assignToAllMembers(Organization organization, LicenseInfo info, User actor) {
    boolean assignedOne = false;
    if (organization.memberIds != null) {
      for (ObjectId userId : organization.memberIds) {
        if (assignLicense(organization, userId, info, actor)) {
          assignedOne = true;
        }
      }
    }
    if (organization.invitations != null) {
      for (String invitee : organization.invitations) {
        if (reserveLicense(organization, invitee, info, actor)) {
          assignedOne = true;
        }
      }
    }
    return assignedOne;
  }
  
  private LicenseProfile getDefaultProfile() {
    return defaultProfile;
  }

  /**
   * A null profile or one that needs no permission passes without consulting the actor.
   */
  private boolean checkProfilePermission(Organization organization, User actor, LicenseProfile profile) {
    return profile == null
            || !profile.requiresPermission()
            || actor.hasPermission(new LicenseProfilePermission().profileId(profile.getId()), organization);
  }
  
  /**
   * Same rule for license types: null or permission-free types pass, others require a
   * LicenseAssignmentPermission for that type id.
   */
  private boolean checkLicenseTypePermission(Organization organization, User actor, LicenseType type) {
    return type == null
            || !type.requiresPermission()
            || actor.hasPermission(new LicenseAssignmentPermission().licenseType(type.getId()), organization);
  }

  /**
   * Builds an Organization carrying only the id and passes a null actor, so no permission check
   * runs; stops at the first info that assigns, e.g. infos [A, B] where A has no unused license
   * falls through to B.
   */
  public boolean assignLicense(ObjectId organizationId, List<LicenseInfo> infos, ObjectId userId) {
    Organization organization = new Organization().id(organizationId);
    for (LicenseInfo info : infos) {
      if (assignLicense(organization, userId, null, info, false, null)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Delegates with autoAssign false, so no auto-assign generator licenses are added.
   */
  public boolean assignLicense(Organization organization, ObjectId userId, LicenseInfo info, User actor) {
    return assignLicense(organization, userId,null, info, false, actor); // TODO autoassign default?
  }
  
  public boolean assignLicense(Organization organization, ObjectId userId, LicenseInfo info, boolean autoAssign, User actor) {
    return assignLicense(organization, userId, null, info, autoAssign, actor);
  }
  
  /**
   * Core assignment. An unknown type returns false and so never triggers auto-assign. A null actor
   * skips the permission check. A null userId routes to the invitee branch.
   */
  private boolean assignLicense(Organization organization, ObjectId userId, String invitee, LicenseInfo info, boolean autoAssign, User actor) {
    LicenseType type = licenseTypes.get(info.type);
    boolean assignedOne = false;
    
    if (type != null) {
      
      if (actor != null && !checkLicenseTypePermission(organization, actor, type)) {
        return false;
      }
      
      if (invitee != null) {
        // Invitee addresses are lowercased before any store call or generation.
        invitee = invitee.toLowerCase();
      }

      // For generator infos, every matching generator produces and inserts one license, so a user
      // can receive several; the result is true when at least one generator matched.
      if (Boolean.TRUE.equals(info.isGenerator)) {
        List<LicenseGenerator> generators = licenseGeneratorStore.findByLicenseInfo(organization.id, info, useSharedLicensePool());
        
        assignedOne = false;
        for (LicenseGenerator gen : generators) {
          License l = gen.generate(organization.id, userId, invitee);
          licenseStore.insert(l);
          assignedOne = true;
        }
        
      } else {
        License l;
        // Pooled path: the store claims an unused license matching the info for the user or,
        // without a user id, for the invitee; a null result means nothing was available.
        if (userId != null) {
          l = licenseStore.assignUnusedLicenseToUser(organization.id, info, userId, useSharedLicensePool());
        } else {       
          l = licenseStore.assignUnusedLicenseToInvitee(organization.id, info, invitee, useSharedLicensePool());
        }
        assignedOne = (l != null);
      }
    }
    
    // Auto-assign runs only after a successful assignment and only when the caller asked for it.
    if (assignedOne && autoAssign) {
      assignAutoAssignLicenses(organization, userId, actor);
    }
    return assignedOne;
  }
  
  /**
   * For each auto-assign generator of a known type the actor may assign, generates a license
   * unless the user already holds one from that generator, so repeated calls do not add
   * duplicates.
   */
  private void assignAutoAssignLicenses(Organization organization, ObjectId userId, User actor) {
    List<LicenseGenerator> generators = licenseGeneratorStore.findAutoAssignGenerators(organization.id, useSharedLicensePool());
    for (LicenseGenerator gen : generators) {
      LicenseType type = licenseTypes.get(gen.type);
      if (type != null && checkLicenseTypePermission(organization, actor, type)) {
        if (!licenseStore.hasLicenseGeneratedBy(organization.id, userId, gen.id)) {
          License l = gen.generate(organization.id, userId, null);
          licenseStore.insert(l);
        }
      }
    }
  }
  
  /**
   * Applies one generator to all current members, only when its type is public and autoAssign is
   * exactly TRUE; invitees are not covered and members who already hold a license from it are
   * skipped.
   */
  void assignAutoAssignLicenses(Organization organization, LicenseGenerator generator) {
    if (isValidPublicLicenseType(generator.type) && Boolean.TRUE.equals(generator.autoAssign)) {
      if (organization != null && organization.memberIds != null) {
        for (ObjectId memberId: organization.memberIds) {
          if (!licenseStore.hasLicenseGeneratedBy(organization.id, memberId, generator.id)) {
            License l = generator.generate(organization.id, memberId, null);
            licenseStore.insert(l);
          }
        }
      }
    }
  }

  /**
   * Reservation is assignment with a null userId, which sends the pooled path to the invitee
   * branch and lets generators generate for the invitee.
   */
  public boolean reserveLicense(Organization organization, String invitee, LicenseInfo info, User actor) {
    return assignLicense(organization, null, invitee, info, false, actor);
  }

  /**
   * Moves every license reserved under the user's email address onto the user id, then adds
   * auto-assign licenses; returns false when nothing was reserved.
   */
  public boolean assignReservedLicenses(Organization organization, User user, User actor) {
    List<License> licenses = licenseStore.findLicensesForInvitee(organization.id, user.emailAddress, false);
    if (licenses != null && !licenses.isEmpty()) {
      for (License l : licenses) {
        licenseStore.assignLicenseTo(l.id, user.id);
      }
      assignAutoAssignLicenses(organization, user.id, actor);
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Types come from the actor's assignment permissions, in ascending priority order.
   */
  public boolean assignLicenseByPermission(Organization organization, User user, User actor) {
    List<String> types = getSortedLicenseTypesFromPermissions(organization, actor);
    return assignOneLicenseByType(organization, user, actor, types);
  }
  
  /**
   * An existing valid license short-circuits to true; otherwise ordinary users get public types in
   * sorted order and system users get the system license type.
   */
  public boolean ensureLicense(Organization organization, User user, User actor) {
    if (licenseStore.hasAnyValidLicense(organization.id, user.id)) {
      return true;
    }
    if (!user.isSystemUser()) {
      return assignOneLicenseByType(organization, user, actor, getSortedPublicLicenseTypes());
    } else {
      return assignSystemUserLicense(organization, user, actor);
    }
  }
  
  /**
   * assignSystemUserLicense returns false for non-system users, so such entries in the list are
   * passed over.
   */
  public void ensureSystemUserLicenses(Organization organization, List<User> users, User actor) {
    for (User user : users) {
      assignSystemUserLicense(organization, user, actor);
    }
  }
  
  /**
   * Gathers packages from all OwnPackagePermissions the user has in the organization; returns null
   * rather than an empty list when none are found.
   */
  private List<String> getOwnPackages(Organization organization, User user) {
    List<String> packages = new ArrayList<>();
    List<Permission> perms = user.getPermissionsOfType(new OwnPackagePermission(), organization);
    for (Permission perm : perms) {
      if (((OwnPackagePermission)perm).packages != null) {
        packages.addAll(((OwnPackagePermission)perm).packages);
      }
    }
    return !packages.isEmpty() ? packages : null;
  }
  
  /**
   * A system license is created directly instead of drawn from the pool; if the user already holds
   * a valid one the result is true without creating another.
   */
  private boolean assignSystemUserLicense(Organization organization, User user, User actor) {
    if (user.isSystemUser()) { // safety
      String type = getSystemLicenseType();
      if (!licenseStore.hasValidLicenseOfType(organization.id, user.id, type)) {
        License l = licenseStore.createLicense(organization.id, user.id, type, getOwnPackages(organization, user), actor.id);
        return (l != null);
      }
      return true;
    }
    return false;
  }

  /**
   * Does not stop after the first success: every listed type is checked. For types [A, B] where
   * the user holds A and B has no unused license but a generator exists, the user keeps A and
   * receives a generated B, and the result is true.
   */
  private boolean assignOneLicenseByType(Organization organization, User user, User actor, List<String> types) {
    boolean hasOne = false;
    for (String type : types) {
      if (licenseStore.hasValidLicenseOfType(organization.id, user.id, type)) {
        hasOne = true;
        
      } else {
        License l = licenseStore.assignUnusedLicenseToUser(organization.id, user.id, type, useSharedLicensePool());
        if (l != null) {
          hasOne = true;
          
        } else {
          List<LicenseGenerator> generators = licenseGeneratorStore.findByType(organization.id, type, useSharedLicensePool());
          if (generators != null && !generators.isEmpty()) {
            // Only the first generator returned for the type is used.
            l = generators.get(0).generate(organization.id, user.id, null);
            licenseStore.insert(l);
            hasOne = true;
          }
        }
      }
    }
    // Auto-assign runs once after the loop, and only if at least one type was satisfied.
    if (hasOne) {
      assignAutoAssignLicenses(organization, user.id, actor);
    }
    return hasOne;
  }
  
  /**
   * Releases only licenses of types the actor holds assignment permissions for.
   */
  public void releaseLicensesByPermission(Organization organization, ObjectId userId, User actor) {
    List<String> types = getSortedLicenseTypesFromPermissions(organization, actor);
    licenseStore.releaseLicenseForUser(organization.id, userId, types, useSharedLicensePool());
  }
  
  public void releaseLicenses(Organization organization, ObjectId userId) {
    licenseStore.releaseLicenseForUser(organization.id, userId, useSharedLicensePool());
  }
  
  public void releaseLicenses(Organization organization, String invitee) {
    licenseStore.releaseLicenseForInvitee(organization.id, invitee, useSharedLicensePool());
  }
  
  /**
   * Releases the organization's licenses and deletes all its generators.
   */
  public void releaseAllLicenses(Organization organization) {
    licenseStore.releaseAllLicensesForOrganization(organization.id, useSharedLicensePool());
    licenseGeneratorStore.deleteAllGeneratorsForOrganization(organization.id);
  }
  
  /**
   * Returns the original unchanged when the actor lacks permission for its type or when the patch
   * does not touch userId. If patch.getOriginal() then has no user, no invitee and a generator id,
   * the license is released and null returned; otherwise the patch is stored and its result
   * returned.
   */
  public License updateLicenseAssignment(Organization organization, User actor, License original, PatchUpdate<License> update) {
    LicenseType type = licenseTypes.get(original.getType());
    if (checkLicenseTypePermission(organization, actor, type)) {
      Patch patch = licenseStore.createPatch(original, update, organization.getId());
      if (patch.hasFieldUpdate("userId")) {
        License patchedOriginal = (License)patch.getOriginal();
        if (patchedOriginal.getUserId() == null && patchedOriginal.getInvitee() == null && patchedOriginal.getGeneratedById() != null) {
          // release generated license
          licenseStore.releaseLicense(original, useSharedPool);
          return null;
        } else {
          licenseStore.updateLicense(patch);
        }
        return (License)patch.getResult();
      }
    }
    return original;
  }
  
  /**
   * Null or empty id collections make no store call.
   */
  public void deleteLicenses(Organization organization, Collection<ObjectId> licenseIds) {
    if (licenseIds != null && !licenseIds.isEmpty()) {
      licenseStore.deleteLicenses(organization.id, licenseIds);
    }
  }
  
  /**
   * Does nothing without a shared pool. All license and generator configurations are validated
   * before the updater runs, so an invalid entry throws a RuntimeException with its composite
   * string and nothing is synchronized.
   */
  public void synchronizeSharedLicensePool(DB db, OnPremiseConfiguration config) {
    if (!useSharedLicensePool()) {
      return;
    }
    
    if (config.getLicenseConfigurations() != null) {
      for (LicenseProfile.LicenseConfig licenseConfig : config.getLicenseConfigurations()) {
        if (!isValidConfig(licenseConfig)) {
          throw new RuntimeException("The license configuration is invalid: " + licenseConfig.toLicenseInfo().toCompositeString());
        }
      }
    }
    
    if (config.getGeneratorConfigurations() != null) {
      for (LicenseProfile.GeneratorConfig generatorConfig : config.getGeneratorConfigurations()) {
        if (!isValidConfig(generatorConfig)) {
          throw new RuntimeException("The generator configuration is invalid: " + generatorConfig.toLicenseInfo().toCompositeString());
        }
      }
    }
    
    new SharedLicensePoolUpdater()
      .config(config)
      .db(db)
      .manager(this)
      .organizationStore(organizationStore)
      .licenseStore(licenseStore)
      .licenseGeneratorStore(licenseGeneratorStore)
      .execute();
    
  }

  /**
   * Returns null for an invalid config or a null organization, even in shared-pool mode; with a
   * shared pool the created licenses get a null organization id.
   */
  public List<License> createLicenses(Organization organization, LicenseProfile.LicenseConfig config) {
    if (isValidConfig(config) && organization != null) {
      return licenseStore.createEmptyLicenses(config.getNumber().intValue(),
              useSharedLicensePool() ? null : organization.id,
              config.getType(),
              config.getPackages(),
              LocalDateTime.now(),
              resolveExpirationDate(config));
    }
    return null;
  }
  
  /**
   * Unlike createLicenses, a null organization is accepted in shared-pool mode, and the generator
   * is then stored with a null organization id.
   */
  public LicenseGenerator createGenerator(Organization organization, LicenseProfile.GeneratorConfig configuration) {
    if (isValidConfig(configuration) && (useSharedLicensePool() || organization != null)) {
      ObjectId organizationId = (organization != null ? organization.id : null);
      return licenseGeneratorStore.createGenerator(organizationId,
              configuration.getType(), 
              LocalDateTime.now(),
              resolveExpirationDate(configuration),
              configuration.autoAssign(),
              configuration.getPackages());
    }
    return null;
  }

  /**
   * An unknown id does nothing; otherwise the generator is deleted first and then every license it
   * generated.
   */
  public void deleteGenerator(ObjectId generatorId) {
    LicenseGenerator generator = licenseGeneratorStore.findById(generatorId);
    if (generator != null) {
      licenseGeneratorStore.delete(generator);
      deleteGeneratedLicenses(generator);
    }
  }
  
  public void updateGeneratedLicenses(LicenseGenerator generator) {
    licenseStore.updateGeneratedLicenses(generator);
  }

  public void deleteGeneratedLicenses(LicenseGenerator generator) {
    licenseStore.deleteGeneratedLicenses(generator);
  }

  /**
   * A non-null type must be configured; a null type skips the check and is passed to both stores
   * as is.
   */
  public void addPackage(Organization org, String licenseType, String packageType) {
    if (licenseType != null && !isValidLicenseType(licenseType)) {
      throw new IllegalArgumentException("The license type: "+licenseType+" is not supported.");
    }
    licenseStore.addPackageToAllLicenses(org.id, licenseType, packageType);
    licenseGeneratorStore.addPackageToAllGenerators(org.id, licenseType, packageType, this.useSharedLicensePool());
  }
  
  public void removePackage(Organization org, String licenseType, String packageType) {
    if (licenseType != null && !isValidLicenseType(licenseType)) {
      throw new IllegalArgumentException("The license type: "+licenseType+" is not supported.");
    }
    licenseStore.removePackageFromAllLicenses(org.id, licenseType, packageType);
    licenseGeneratorStore.removePackageFromAllLicenses(org.id, licenseType, packageType, this.useSharedLicensePool());
  }
  
  /**
   * An explicit expiration date wins and is truncated to midnight; otherwise a period counts days
   * from today's midnight; with neither set the result is null.
   */
  private LocalDateTime resolveExpirationDate(LicenseProfile.AbstractLicenseConfig config) {
    LocalDateTime exp = null;
    if (config.getExpirationDate() != null) {
      exp = config.getExpirationDate().withTime(0, 0, 0, 0);
    } else if (config.getExpirationPeriod() != null) {
      exp = periodToDate(config.getExpirationPeriod());
    }
    return exp;
  }
  
  public void removeExpirationDate(Organization org, Collection<ObjectId> licenseIds) {
    if (licenseIds != null && !licenseIds.isEmpty()) {
      licenseStore.removeExpirationDate(org.id, licenseIds);
    }
  }
  
  public List<License> findLicensesForOrganization(Organization org, boolean includeExpired, boolean includeSystemUser) {
    return licenseStore.findLicensesForOrganization(org.id, includeExpired, includeSystemUser, useSharedLicensePool());
  }
  
  public List<LicenseGenerator> findGeneratorsForOrganization(Organization org) {
    return licenseGeneratorStore.findGeneratorsForOrganization(org.id, useSharedLicensePool());
  }
  
  /**
   * A null organization is passed on as a null organization id.
   */
  public List<License> findLicensesForUser(Organization org, ObjectId userId, boolean includeExpired) {
    return licenseStore.findLicensesForUser(org != null ? org.id : null, userId, includeExpired);
  }
  
  /**
   * Rejects filters before querying: used FALSE combined with a user or invitee, both user and
   * invitee given, or a pagesize below 1 (e.g. 0). Such filters return an empty list and, for a
   * synchronous request context, set the result size to 0.
   */
  public List<License> filterLicenses(ObjectId organizationId,
          ObjectId userId,
          String invitee,
          ObjectId generatedBy,
          Boolean used,
          String type,
          List<String> packages,
          LocalDateTime expirationDate,
          Long offset,
          Long pagesize) {
    RequestContext ctx = RequestContext.current();
    if ((Boolean.FALSE.equals(used) && (userId != null || invitee != null))
            || (userId != null && invitee != null)
            || (pagesize != null && pagesize < 1)) {
      // invalid filter, return empty list
      if (ctx != null && !ctx.isAsync()) {
        ctx.setResultSize(0l);
      }
      return Collections.emptyList();
    }
    return licenseStore.findByFilter(organizationId, userId, invitee, generatedBy, used, type, packages, expirationDate, offset, pagesize, ctx);
  }
  
  public List<LicenseGenerator> filterGenerators(ObjectId organizationId,
          String type,
          List<String> packages,
          LocalDateTime expirationDate,
          Boolean autoAssign,
          Long offset,
          Long pagesize) {
    RequestContext ctx = RequestContext.current();
    return licenseGeneratorStore.findByFilter(organizationId, type, packages, expirationDate, autoAssign, offset, pagesize, ctx);
  }
  
  /**
   * Starts from the store's aggregated license info, appends one generator-flagged entry per
   * generator, then marks every entry whose type allows invitations.
   */
  public List<LicenseInfo> getAggregatedLicenseInfo(ObjectId organizationId) {
    List<LicenseInfo> infos = licenseStore.findAggregatedLicenseInfo(organizationId, useSharedLicensePool());
    
    List<LicenseGenerator> generators = licenseGeneratorStore.findGeneratorsForOrganization(organizationId, useSharedLicensePool());
    for (LicenseGenerator gen : generators) {
      infos.add(new LicenseInfo().type(gen.type).packages(gen.packages).expirationDate(gen.expirationDate).isGenerator(true));
    }
    
    for (LicenseInfo info : infos) {
      if (isValidInvitationLicenseType(info.type)) {
        info.invitationAllowed(true);
      }
    }
    return infos;
  }
  
  /**
   * Queries only warning types, with a cutoff at today's midnight plus the given days, then fills
   * in display titles; unknown types keep their id as title.
   */
  public List<LicenseExpirationInfo> getAggregatedLicenseExpirationInfo(int days, List<ObjectId> excludeOrgs) {
    List<LicenseExpirationInfo> infos = licenseStore.findAggregatedLicensesExpirationInfo(warningTypes,
            excludeOrgs,
            periodToDate(days));
    for (LicenseExpirationInfo info : infos) {
      if (info.typeCounts != null && !info.typeCounts.isEmpty()) {
        for (LicenseExpirationInfo.LicenseTypeCount ltc : info.typeCounts) {
          ltc.licenseTitle = getLicenseTypeTitle(ltc.licenseType);
        }
      }
    }
    return infos;
  }
  
  /**
   * Features come from the distinct types and packages of the organization's licenses.
   */
  public FeatureCache getFeaturesForOrganization(Organization organization) {
    List<String> types = licenseStore.distinctTypes(organization.id);
    List<String> packages = licenseStore.distinctPackages(organization.id);
    return featureStore.getFeatureCacheForTypesAndPackages(types, packages);
  }
  
  /**
   * Requires a positive count, a configured type, and a positive expiration period if one is set;
   * e.g. count 5 with an unconfigured type is invalid.
   */
  public boolean isValidConfig(LicenseProfile.LicenseConfig config) {
    if (config.getNumber() == null || config.getNumber() <= 0) {
      return false;
    }
    if (config.getType() == null || !isValidLicenseType(config.getType())) {
      return false;
    }
    if (config.getExpirationPeriod() != null && config.getExpirationPeriod() <= 0) {
      return false;
    }
    return true;
  }
  
  /**
   * Same type and period rules as for license configs, without a count.
   */
  public boolean isValidConfig(LicenseProfile.GeneratorConfig config) {
    if (config.getType() == null || !isValidLicenseType(config.getType())) {
      return false;
    }
    if (config.getExpirationPeriod() != null && config.getExpirationPeriod() <= 0) {
      return false;
    }
    return true;
  }
  
  /**
   * A profile needs a non-empty id, and all its license and generator configs must be valid
   * against the currently loaded types.
   */
  public boolean isValidConfig(LicenseProfile profile) {
    if (profile.getId() == null || profile.getId().isEmpty()) {
      return false;
    }
    for (LicenseProfile.LicenseConfig config : profile.getLicenses()) {
      if (!isValidConfig(config)) {
        return false;
      }
    }
    
    for (LicenseProfile.GeneratorConfig config : profile.getGenerators()) {
      if (!isValidConfig(config)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * A type needs an id, a name, and a type string of exactly "user" or "system".
   */
  public boolean isValidConfig(LicenseType type) {
    if (type.getId() == null) {
      return false;
    }
    if (type.getName() == null) {
      return false;
    }
    if (type.getType() == null || (!"user".equals(type.getType()) && !"system".equals(type.getType()))) {
      return false;
    }
    return true;
  }
  
  /**
   * True only for a known profile that needs no permission.
   */
  public boolean isPublicLicenseProfile(String profileId) {
    if (profileId != null) {
      LicenseProfile profile = licenseProfiles.get(profileId);
      if (profile != null && !profile.requiresPermission()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Sorts the actor's assignment permissions by ascending priority, then keeps each configured
   * type once in that order; e.g. priorities 2:A, 1:B, 3:A give [B, A].
   */
  private List<String> getSortedLicenseTypesFromPermissions(Organization organization, User actor) {
    List<Permission> permissions = actor.getPermissionsOfType(new LicenseAssignmentPermission(), organization);
    
    Collections.sort(permissions, (o1, o2) -> {
      if (o1 instanceof LicenseAssignmentPermission && o2 instanceof LicenseAssignmentPermission) {
        return ((LicenseAssignmentPermission)o1).getPriority() - ((LicenseAssignmentPermission)o2).getPriority();
      } else {
        return 0;
      }});
    
    List<String> types = new LinkedList<>();
    for (Permission permission : permissions) {
      if (permission instanceof LicenseAssignmentPermission) {
        String type = ((LicenseAssignmentPermission) permission).licenseType;
        if (type != null && isValidLicenseType(type) && !types.contains(type)) {
          types.add(type);
        }
      }
    }
    return types;
  }
  
  /**
   * Sorted by LicenseType's natural ordering, then filtered to user types that allow invitations
   * and need no permission.
   */
  public List<String> getSortedPublicLicenseTypes() {
    List<String> types = new LinkedList<>();
    
    List<LicenseType> allTypes = new ArrayList<>(licenseTypes.values());
    Collections.sort(allTypes);
    
    for (LicenseType lt : allTypes) {
      if (lt.invitationAllowed() && !lt.requiresPermission() && "user".equals(lt.getType())) {
        types.add(lt.getId());
      }
    }
    return types;
  }
  
  /**
   * Returns the id of the first system type met while iterating the map, or null if none is
   * configured.
   */
  private String getSystemLicenseType() {
    for (LicenseType lt : licenseTypes.values()) {
      if (lt.isSystemLicense()) {
        return lt.getId();
      }
    }
    return null;
  }
  
  /**
   * Null stays null; otherwise delegates with the period as an int.
   */
  public static LocalDateTime periodToDate(Long expirationPeriod) {
    if (expirationPeriod != null) {
      return periodToDate(expirationPeriod.intValue());
    } else {
      return null;
    }
  }
  
  /**
   * Today's midnight plus the given days; e.g. at 15:40 a period of 30 gives midnight 30 days
   * after today.
   */
  public static LocalDateTime periodToDate(int expirationPeriod) {
    return LocalDateTime.now().withTime(0, 0, 0, 0).plusDays(expirationPeriod);
  }

  /**
   * Loads the resource through the class loader, checks the document signature before
   * unmarshalling it with JAXB, and turns a missing resource or any exception (the signature
   * failure included, after logging) into a RuntimeException naming the file.
   */
  public static LicenseConfiguration parseLicenseConfiguration(String licenseFile) {
    InputStream is = LicenseManager.class.getClassLoader().getResourceAsStream(licenseFile);
    try {
      if (is != null) {
        Document doc = Xml.parseDocumentFromStream(is);
        if (!Xml.validateSignature(doc)) {
          throw new RuntimeException(String.format("Cannot start %s. licenseConfiguration.xml is invalid.", "Zenvolor Workflow"));
        }
        JAXBContext context = JAXBContext.newInstance(LicenseConfiguration.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return (LicenseConfiguration)unmarshaller.unmarshal(doc);
      }
    } catch (Exception e) {
      LOG.error("Cannot load license configuration: "+licenseFile, e);     
    }
    throw new RuntimeException("Cannot load license configuration: "+licenseFile);
  }
}
