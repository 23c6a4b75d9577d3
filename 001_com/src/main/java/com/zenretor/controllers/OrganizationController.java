/*
 * Serves the REST endpoints of one organization: creating, updating and deleting it, inviting and
 * removing users, assigning and buying licenses, managing groups, and storing, validating and
 * running an LDAP configuration. Each handler gets its stores, the LicenseManager and the
 * Configuration through resolve or dependencies, checks its input with the exception check
 * helpers, and then writes to the stores. Membership is stored on both sides, in the
 * organization's id lists and in each user's organizationIds, and group membership is also kept on
 * the group and on the user, so handlers update both sides. License work comes before membership
 * changes, and when acquiring a license fails the handlers undo their earlier inserts. Successful
 * administrative changes are recorded as admin events.
 */
package com.zenretor.controllers;

import static com.zenretor.rest.Authorization.ORGANIZATION_ADMIN;

import com.zenretor.Configuration;
import com.zenretor.business.Registrations;
import com.zenretor.controllers.model.EmptyObject;
import com.zenretor.controllers.model.NewAssignmentRequest;
import com.zenretor.controllers.model.NewUser;
import com.zenretor.controllers.model.SystemConfiguration;
import com.zenretor.ldap.LdapConfiguration;
import com.zenretor.ldap.LdapConnectionFactory;
import com.zenretor.ldap.LdapConnector;
import com.zenretor.ldap.LdapSynchroniser;
import com.zenretor.ldap.validation.LdapSynchronisationResult;
import com.zenretor.ldap.validation.LdapValidationResult;
import com.zenretor.mail.MailService;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.Registration;
import com.zenretor.model.User;
import com.zenretor.model.admin.LicenseProfileActivatedEvent;
import com.zenretor.model.admin.LicensePurchasedEvent;
import com.zenretor.model.admin.OrganizationCreatedEvent;
import com.zenretor.model.admin.OrganizationDeletedEvent;
import com.zenretor.model.admin.UserRegisteredEvent;
import com.zenretor.model.license.Feature;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.license.LicenseProfileActivationException;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.mongo.MongoCollection;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.AdminEventStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.LdapConfigurationStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.PurchaseOrderStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.RegistrationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultLong;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.Secured;
import com.zenretor.util.ListDiff;
import com.zenretor.util.MailUtil;
import com.zenretor.util.ModelUtil;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ConflictException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.google.common.collect.ImmutableList;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Endpoint methods are mapped by the Get, Post, Put and Delete annotations, and most take an
 * Organization bound from the organizationKey path segment. Methods marked with ORGANIZATION_ADMIN
 * are limited to organization admins; checkLicense=false turns off the license check for that
 * endpoint.
 */
public class OrganizationController extends AbstractController {

  /** gets the organization with the given key. 
   * <p>
   * Users can retrieve their own organizations. */
  @Secured(checkLicense=false)
  @Get("/{organizationKey}")
  public Organization getOrganization(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // Reloads the organization by id instead of returning the path-bound instance, so the response
    // is built from the stored document.
    OrganizationStore orgStore = resolve(OrganizationStore.class);
    organization = orgStore.findById(organization.id);
    // Both resolve calls are chained on the reloaded organization with the acting user, and the
    // result of the chain is what the caller gets.
    return organization
      .resolveAdmin(actor)
      .resolveLicenseRequired(actor, resolve(LicenseManager.class));
  }
  
  /** gets an organization by name. 
   * Use this to check availability of an organization name. */
  @Get("/{organizationKey}/organizations")
  public Organization findOrganizationByName(@QueryParam("name") String name) {
    // NotFoundException.checkTrue throws with this message when existsByName is false, so a 404
    // means the name is not taken.
    String message = "Organization with name '"+name+"' does not exist";
    NotFoundException.checkTrue(resolve(OrganizationStore.class).existsByName(name), message);
    // Returns a new stub that carries only the name, not the stored organization, so no other
    // fields of the existing organization reach the caller.
    return new Organization()
        .name(name);
  }

  /** creates an organization for the authenticated user.
   * <p>
   * The actor becomes admin of the new organization: a regular user also
   * becomes a member, a system user is added as system user.
   */
  @Post("/")
  public Organization createOrganization(RequestContext requestContext, @Body Organization organization) {
    // This endpoint has no Secured annotation, so the actor is authenticated here from the request
    // context instead of through an Authorized parameter.
    User actor = requestContext.authenticateUser();
    boolean isSystemAccount = actor.isSystemUser();
    
    // Ensure the maximum number of organizations hasn't been reached
    if(resolve(OrganizationStore.class).hasMaximumOrganizations()) {
      // The configured count is read only to build the error message; the limit check itself runs
      // before anything is written, so a rejection leaves no state behind.
      Long maxOrganizations = dependencies.get(Configuration.class).getOnpremiseConfig().getAvailableOrganizations();
      throw new ForbiddenException("The organization cannot be created. The maximum number of"+maxOrganizations+" organizations has been reached.");
    }
    
    // The organization is replaced by the instance that Registrations returns, which gets the
    // actor's full name; from here on, that returned object is what gets stored.
    organization = resolve(Registrations.class).checkOrganizationNameAndKey(organization, actor.getFullName());

    // Role lists depend on the kind of actor: a system account goes into systemUserIds and
    // adminIds with memberIds left null, and a regular user with id A gets adminIds [A] and
    // memberIds [A] with systemUserIds left null.
    List<ObjectId> admins = null;
    List<ObjectId> systemUsers = null;
    List<ObjectId> members = null;
    if(isSystemAccount) {
      systemUsers = ImmutableList.of(actor.id);
      admins = ImmutableList.of(actor.id);
    } else {
      members = ImmutableList.of(actor.id);
      admins = ImmutableList.of(actor.id);
    }

    // The profile ids must be taken out before the builder below clears them, because they are not
    // stored on the organization but still decide which profiles get activated.
    List<String> profiles = organization.licenseProfileIds;
    // Any id, invitations and profile list that the client sent are cleared, and the creator and
    // role lists are set from the actor before the insert.
    organization
      .id(null)
      .createdBy(actor.id)
      .adminIds(admins)
      .memberIds(members)
      .systemUserIds(systemUsers)
      .invitations(null)
      .licenseProfileIds(null); // not persisted in the organization
    // The insert comes before license activation. Every later failure path undoes it by releasing
    // all licenses and deleting the organization again.
    resolve(OrganizationStore.class).insert(organization);

    // Activate the license profiles.
    LicenseManager licenseManager = resolve(LicenseManager.class);
    try {
      // A null list leads to a single activation call with a null profile, and a list leads to one
      // call per profile in order. An empty list makes no activation call at all.
      if(profiles != null) {
        for(String profile : profiles) {
          licenseManager.activateLicenseProfile(profile, organization, actor);
        }
      } else {
        licenseManager.activateLicenseProfile(null, organization, actor);
      }
    } catch (LicenseProfileActivationException e) {
      // if activation fails, release any added licenses, delete the organization and re-throw
      licenseManager.releaseAllLicenses(organization);
      resolve(OrganizationStore.class).delete(organization);
      // The caught activation exception is turned into the exception that escalate returns, after
      // the rollback above.
      throw e.escalate();
    }

    // Ensure there are free licenses so that the actor could be added as a member.
    if (!licenseManager.ensureLicense(organization, actor, actor)) {
      // If there are no free licenses, rollback the creation and delete the organization
      licenseManager.releaseAllLicenses(organization);
      // The same rollback as for failed activation: the actor could not get a license, so the
      // organization must not stay behind without one.
      resolve(OrganizationStore.class).delete(organization);
      throw new ForbiddenException("The organization cannot be created. There are no unused user licenses.");
    }

    // Store the organization in the Users list on the authenticated User object if is not a service account
    if (!actor.isSystemUser())
      resolve(UserStore.class).updateAddOrganization(actor.id, organization.id);

    // On-premise mode is checked only after the organization is inserted and licensed, because the
    // system-user step below changes the stored document again.
    Configuration configuration = dependencies.get(Configuration.class);
    
    // In on-prem, add all the currently available system users.
    if (configuration.isModeOnPremise()) {
      // All system users are added to the organization, then it is saved a second time, and then
      // licenses are ensured for those system users.
      List<User> users = resolve(UserStore.class).findSystemUsers();
      organization.addAllSystemUsers(users, configuration);
      resolve(OrganizationStore.class).save(organization);
      // ensure the system users have licenses
      licenseManager.ensureSystemUserLicenses(organization, users, actor);
    }
    
    // The creation event is inserted last, so only organizations that got through every check and
    // rollback are recorded.
    OrganizationCreatedEvent adminEvent = OrganizationCreatedEvent.create(organization, actor);
    resolve(AdminEventStore.class).insert(adminEvent);

    return organization;
  }

  /**
   * Update the details of the organization
   */
  @Secured(ORGANIZATION_ADMIN)
  @Put("/{organizationKey}")
  public Organization updateOrganization(@Authorized User actor,
          @PathParam("organizationKey") Organization organization,
          @Body PatchUpdate<Organization> organizationUpdates) {
    
    // Key and id in the body may each be omitted (null); if given, they must equal the path
    // organization. For example, a body key that differs from the URL key gives 400, while a body
    // without key or id passes.
    boolean organisationKeyMatches = organizationUpdates.updates.key == null || organization.key.equals(organizationUpdates.updates.key);
    boolean organisationIdMatches = organizationUpdates.updates.id == null || organization.id.equals(organizationUpdates.updates.id);
    BadRequestException.checkTrue(organisationKeyMatches && organisationIdMatches, "Organization in the body doesn't match the URL path variable");
    // The patch is computed against the freshly loaded document, and the store is written only
    // when the patch is non-empty; otherwise the reloaded organization is returned unchanged.
    organization = resolve(OrganizationStore.class).findById(organization.id);
    Patch patch = resolve(OrganizationStore.class).createPatch(organization, organizationUpdates);
    if (!patch.isEmpty()) {
      organization = resolve(OrganizationStore.class).updateOrganization(patch);
    }
    
    return organization;
  }

  /** activates the profile matching the given key. */
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/licenseProfiles/{profile}")
  public Organization activateEdition(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @PathParam("profile") String profileId) {
    
    try {
      // An activation failure leaves through escalate before the event is inserted, so events
      // record only profiles that were activated.
      resolve(LicenseManager.class).activateLicenseProfile(profileId, organization, actor);
    } catch (LicenseProfileActivationException e) {
      throw e.escalate();
    }
    
    LicenseProfileActivatedEvent adminEvent = LicenseProfileActivatedEvent.create(organization, actor, profileId);
    resolve(AdminEventStore.class).insert(adminEvent);
    
    // Returns the path-bound organization, not a reloaded copy.
    return organization;
  }

  /** deletes an organization.
   * <p>
   * Deletes the organization, releases all its licenses and removes the
   * organization id from its members and system users.
   */
  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}")
  public void deleteOrganization(@Authorized User actor,
      @PathParam("organizationKey") Organization organization) {

    // The organization is deleted first and its licenses released after, and the member and system
    // user ids below are read from the in-memory copy, which the delete does not change.
    resolve(OrganizationStore.class).delete(organization);
    resolve(LicenseManager.class).releaseAllLicenses(organization);

    // Members and system users are cleaned with the same store call; a null or empty list skips
    // the call.
    if (organization.memberIds != null && !organization.memberIds.isEmpty()) {
      resolve(UserStore.class).updateRemoveOrganizationFromMembers(organization.memberIds, organization.id);
    }

    if (organization.systemUserIds != null && !organization.systemUserIds.isEmpty()) {
      resolve(UserStore.class).updateRemoveOrganizationFromMembers(organization.systemUserIds, organization.id);
    }

    // The deletion event is written only after all user records have been updated.
    OrganizationDeletedEvent adminEvent = OrganizationDeletedEvent.create(organization, actor);
    resolve(AdminEventStore.class).insert(adminEvent);
  }
           
  /** creates a user for the organization or sends an invitation email if the user doesn't exist. */
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/users")
  public Object createUser(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @Body NewUser newUser) {
    // The lookup ignores case; when the body or its address is null, no lookup runs and the user
    // stays null, which routes a system actor to the creation path.
    User userPossiblyNull = null;
    if (newUser!=null && newUser.emailAddress != null) {
      userPossiblyNull = resolve(UserStore.class).findByMailAddressIgnoreCase(newUser.emailAddress);
      // The address is validated after the lookup, so an invalid address fails with 400 before
      // anything is written.
      if (!MailUtil.isValidInternetAddress(newUser.emailAddress)) {
        throw new BadRequestException("Invalid email address: "+newUser.emailAddress);
      }
    }

    LicenseManager licenseManager = resolve(LicenseManager.class);
    // Two flows: a system-user actor creates or attaches users directly with a license chosen by
    // its permission, and any other actor invites by email with an explicitly chosen license.
    if(actor.isSystemUser()) {
      // create user and assign predefined license

      User user = null;
      if (userPossiblyNull == null) {
        // The new user already lists this organization in organizationIds, so only the
        // organization side of the membership needs to be written afterwards.
        user = new User()
          .firstName(newUser.firstName)
          .lastName(newUser.lastName)
          .emailAddress(newUser.emailAddress)
          .organizationIds(ImmutableList.of(organization.id))
          .color(newUser.color)
          .token(newUser.token);

        // The user is inserted before the license is assigned; when no license is available, the
        // user is deleted again so no unlicensed account remains.
        resolve(UserStore.class).insert(user);
        
        // retrieve system license if available and assign it
        // if no license given throw
        if (!licenseManager.assignLicenseByPermission(organization, user, actor)) {
            resolve(UserStore.class).delete(user.getId());
            throw new ForbiddenException("Cannot create user. There is no unused user license.");
        }
        
        resolve(OrganizationStore.class).updateAddMember(user.organizationIds, user.id);
        // The registration event is written only for newly created users, not for existing users
        // attached in the other branch.
        resolve(AdminEventStore.class).insert(UserRegisteredEvent.create(organization, user, actor));
      }
      else {
        user = userPossiblyNull;
        
        // For an existing user, the license comes first, so a missing license fails before any
        // membership change.
        if (!licenseManager.assignLicenseByPermission(organization, userPossiblyNull, actor)) {
          throw new ForbiddenException("Cannot create user. There is no unused user license.");
        }

        // Each side of the membership is written only if it is missing, so repeating the request
        // does not add duplicates.
        if (! organization.hasMember(userPossiblyNull.id)) {
          // If user is not added to the organization members, we add the user as a member
          resolve(OrganizationStore.class).updateAddMember(organization.id, userPossiblyNull.id);
        }

        if (userPossiblyNull.organizationIds == null || !userPossiblyNull.organizationIds.contains(organization.id)) {
          // If the organization is not listed on the user, we need to add it
          resolve(UserStore.class).updateAddOrganizations(userPossiblyNull.id, organization.id);
          // The in-memory list is updated too (and created if it was null), so the returned user
          // shows the new organization without a reload.
          if(userPossiblyNull.organizationIds == null) {
            userPossiblyNull.organizationIds = new ArrayList<>();
          }
          userPossiblyNull.organizationIds.add(organization.id);
        }
      }

      return user;

    } else {
      
      // Users who are not system users may invite only if they are system admins or have the
      // Action.InviteUser feature.
      if (!actor.isSystemAdmin() && !actor.hasFeature("Action.InviteUser")) {
        throw new ForbiddenException("This feature is not available.");
      }
      
      // The invitation flow dereferences newUser without a null check, so it expects a body. A
      // license choice is required, and its type must be one that LicenseManager allows for
      // invitations.
      LicenseInfo licenseInfo = newUser.getLicenseInfo();
      if (licenseInfo == null) {
        throw new BadRequestException("Please select a license to invite the user.");
      }
      if (!licenseManager.isValidInvitationLicenseType(licenseInfo.type)) {
        throw new ForbiddenException("The selected license type cannot be used for invitations.");
      }
      
      String inviteeMailAddress = newUser.emailAddress;
      try {
        // The InternetAddress constructor throws AddressException for an address it cannot parse,
        // and that is turned into 400 here.
        new InternetAddress(inviteeMailAddress);
      } catch (AddressException e) {
        throw new BadRequestException("Invalid email address: "+inviteeMailAddress);
      }
      // Reloaded so that the key comparison and the mail below use the stored organization.
      organization = resolve(OrganizationStore.class).findById(organization.id);
      String inviterName = actor.getFullName();
      
      // An existing account is added at once: duplicates are rejected, the license is assigned,
      // both sides of the membership are written, and an invite mail is sent.
      if(userPossiblyNull != null) {
        // User already exists in mongo, so we can simply add the user to the organization
        
        if (userPossiblyNull.organizationIds != null && userPossiblyNull.organizationIds.contains(organization.id)) {
          throw new BadRequestException("User with email already exists in the organization");
        }

        // The license is assigned before any membership write, so a 403 here leaves the user and
        // organization unchanged.
        if (!licenseManager.assignLicense(organization, userPossiblyNull.id, licenseInfo, true, actor)) {
          throw new ForbiddenException("Cannot create user. There is no unused user license.");
        }
        
        // add the organization to the user's organization ids
        resolve(UserStore.class).updateAddOrganization(userPossiblyNull.id, organization.id);
        // add the user to the organization's members
        resolve(OrganizationStore.class).updateAddMember(organization.id, userPossiblyNull.id);
        
        // send email notification to user      
        resolve(MailService.class).sendInviteMailToExistingUser(inviterName, userPossiblyNull, organization);

      } else {
        // Set by exactly one of the two branches below, either reused from an open registration or
        // newly generated.
        String code;
        // User does not exist in mongo. So we add the email address to the organization.invitations
        // and add an invitation accordingly so that when the user registers, we can add this organization
        // in the signUp process
        
        Registration registration = resolve(RegistrationStore.class).findByMailAddress(inviteeMailAddress);
        // A registration for the same organization, matched by key, is reused together with its
        // code, so sending the invitation again does not reserve a second license. A registration
        // for another organization, or for none, fails with 400.
        if(registration != null) {
          if(registration.getOrganization() != null && organization.key.equals(registration.getOrganization().key)) {
            // The invitation already exists for this organization, so simply retrieve the code and send
            code = registration.getCode();
          } else {
            throw new BadRequestException("User is registering, please retry when that is completed");
          }

        } else {
          // The code uses the commons-lang random string call with letters and digits enabled and
          // a 0, 0 range, which yields ASCII letters and digits of length
          // REGISTRATION_CODE_LENGTH, drawn from a SecureRandom.
          code = RandomStringUtils.random(UserController.REGISTRATION_CODE_LENGTH, 0, 0, true, true, null, new SecureRandom());
          
          // The license is reserved against the email address before the registration and
          // invitation are stored, so a failed reservation leaves neither behind.
          if(!licenseManager.reserveLicense(organization, inviteeMailAddress, licenseInfo, actor)) {
            throw new ForbiddenException("Cannot create user. There is no unused user license.");
          }
          // The registration holds a stub user with only the address, plus the organization id,
          // the code and the creation time; signing up with the code can then attach this
          // organization.
          registration =  new Registration()
            .created(LocalDateTime.now())
            .user(new User().emailAddress(inviteeMailAddress))
            .organizationId(organization.id)
            .code(code);

          resolve(RegistrationStore.class).insert(registration);

          // The address is recorded in the organization's invitations, which the resend, remove
          // and assign endpoints check.
          resolve(OrganizationStore.class).updateAddInvitation(organization.id, inviteeMailAddress);
        }

        // The invite mail is sent in both the reuse and the new case, always with the stored or
        // new code.
        resolve(MailService.class).sendInviteMailToNewUser(inviterName, inviteeMailAddress, organization, code);
      }
      
      // The invitation flow returns an EmptyObject instead of a user.
      return new EmptyObject();
    }
  }

  /**
   * Resends an invitation: the address must be in the organization's invitations and have an open
   * registration, and the existing code is mailed again without generating a new one.
   */
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/invitations/{inviteeMailAddress}/resend")
  public void resendInvitationMail(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("inviteeMailAddress") String inviteeMailAddress) {
    NotFoundException.checkTrue(organization.hasInvitation(inviteeMailAddress), "There is no invitation for "+inviteeMailAddress);    
    // The registration is looked up by address only, and its code is the one the invitee already
    // has.
    Registration registration = resolve(RegistrationStore.class).findByMailAddress(inviteeMailAddress);
    NotFoundException.checkNotNull(registration, "There is no open registration for "+inviteeMailAddress);    
    resolve(MailService.class).resendInviteMailToNewUser(inviteeMailAddress, organization, registration.getCode());
  }

  /**
   * Cancels an invitation; an address that is not invited is ignored without error. The invitation
   * is removed and reserved licenses released before the registration is handled.
   */
  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/invitations/{inviteeMailAddress}")
  public void removeInvitation(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("inviteeMailAddress") String inviteeMailAddress) {
    if(organization.hasInvitation(inviteeMailAddress)) {
      resolve(OrganizationStore.class).updateRemoveInvitation(organization.id, inviteeMailAddress);
      Registration registration = resolve(RegistrationStore.class).findByMailAddress(inviteeMailAddress);
      // Licenses reserved for the address are released even when no registration is found.
      resolve(LicenseManager.class).releaseLicenses(organization, inviteeMailAddress);
      // The cancellation mail needs the registration code, so mail and registration deletion
      // happen only when a registration exists.
      if (registration != null) {
        resolve(MailService.class).sendInvitationCancelledMail(inviteeMailAddress,organization, registration.getCode());
        resolve(RegistrationStore.class).delete(registration);
      }
    }
  }

  /**
   * Removes a user from the organization and cleans up licenses, workflow, case and task access,
   * and groups; in online mode it may create a new personal organization for the user.
   */
  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/users/{userId}")
  public void removeUser(@Authorized User actor,
                         @PathParam("organizationKey") Organization organization,
                         @PathParam("userId") ObjectId userId) {

    // Get the user
    User user = resolve(UserStore.class).findById(organization.id, userId);
    // The user is looked up within the organization, so an id from another organization gives 404.
    NotFoundException.checkNotNull(user);
    
    // Release the user's licenses in the organization
    LicenseManager licenseManager = resolve(LicenseManager.class);
    
    // If actor is a service then allow the removal if other service releases all
    if(actor != null && actor.isSystemUser()) {
      // A system actor releases only the licenses its permission covers. If the user still holds
      // any valid license in this organization, the method returns early and the membership stays.
      licenseManager.releaseLicensesByPermission(organization, user.id, actor);
      // Service account might have licenses to other organizations so return.
      if(licenseManager.hasAnyValidLicense(organization, user)) {
        return; 
      }
    } else {
      // Other actors release all of the user's licenses in this organization.
      licenseManager.releaseLicenses(organization, user.id);
    }
    
    // Remove the organization from the user
    user = resolve(UserStore.class).removeOrganizationFromUser(userId, organization.id);
    
    // Remove the user from the organization
    resolve(OrganizationStore.class).removeUserFromOrganization(organization.id, userId);

    // Remove the user's access from workflows, cases and tasks
    MongoCollection editorWorkflowStoreCollection = resolve(EditorWorkflowStore.class).getDbCollection();
    // Access is removed from both the editor collection and the workflow collection through the
    // same EditorWorkflowStore method, then from cases and tasks.
    MongoCollection workflowStoreCollection = resolve(WorkflowStore.class).getWorkflowsCollection();
    resolve(EditorWorkflowStore.class).deleteUserAccessFromWorkflows(editorWorkflowStoreCollection, organization, userId);
    resolve(EditorWorkflowStore.class).deleteUserAccessFromWorkflows(workflowStoreCollection, organization, userId);
    resolve(CaseStore.class).deleteUserFromCases(organization, userId);
    resolve(TaskStore.class).deleteUserFromTasks(organization, userId);
    
    // Remove the user from all groups that he currently belongs to.     
    List<ObjectId> groupIds = resolve(GroupStore.class).findDistinctGroupIds(organization.id, userId);
    // Groups are cleaned on both the user and the group side, and only when the user belongs to at
    // least one group.
    if (groupIds != null && !groupIds.isEmpty()) {
      resolve(UserStore.class).deleteGroups(userId, groupIds);
      resolve(GroupStore.class).deleteUserFromGroups(organization.id, userId);
    }
    
    // If this is online mode and he belongs to no other org then we create a new one for him,
    // the same way as when a user registers.
    Configuration configuration = dependencies.get(Configuration.class);
    // Only outside on-premise mode, and only when the updated user has no organizations left, a
    // personal organization is created with the user as creator, admin and member.
    if (!configuration.isModeOnPremise() && (user.organizationIds == null || user.organizationIds.isEmpty())) {
      organization = new Organization()
        .createdBy(user.id)
        .adminIds(Arrays.asList(user.id))
        .memberIds(Arrays.asList(user.id));
      // Same name and key handling as in createOrganization, using the removed user's full name.
      organization = resolve(Registrations.class).checkOrganizationNameAndKey(organization, user.getFullName());
      
      resolve(OrganizationStore.class).insert(organization);
      
      // Activate the current profile.
      licenseManager = resolve(LicenseManager.class);
      try {
        // The organization is added to the user only after activation succeeds. On failure it is
        // rolled back and the exception is not rethrown, so the removal still succeeds and the
        // user is left with no organization.
        licenseManager.activateLicenseProfile(null, organization, user);
        resolve(UserStore.class).updateAddOrganization(userId, organization.id);
      } catch (LicenseProfileActivationException e) {
        // if activation fails, release any added licenses and delete the organization
        licenseManager.releaseAllLicenses(organization);
        resolve(OrganizationStore.class).delete(organization);
      }
    }

  }

  @Secured(ORGANIZATION_ADMIN)
  @Get("/{organizationKey}/licenses")
  public List<License> getLicenses(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    LicenseManager licenseManager = resolve(LicenseManager.class);
    // The value false is passed for both the expired and the unpaid argument of
    // findLicensesForOrganization.
    Boolean expired = false;
    Boolean unpaid = false;
    return licenseManager.findLicensesForOrganization(organization, expired, unpaid);
  }

  @Secured(ORGANIZATION_ADMIN)
  @Get("/{organizationKey}/licenses/{licenseId}")
  public License getLicense(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @PathParam("licenseId") ObjectId licenseId) {
    // Scoped to the organization, so a license id from another organization gives 404.
    License license = resolve(LicenseStore.class).findByIdInOrganization(organization.id, licenseId);
    NotFoundException.checkNotNull(license);
    return license;
  }

  @Secured(checkLicense=false)
  @Get("/{organizationKey}/info/licenses")
  public List<LicenseInfo> getLicenseInfo(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // Marked checkLicense=false, so it is reachable without the license check; the result is
    // aggregated per organization id.
    return resolve(LicenseManager.class).getAggregatedLicenseInfo(organization.id);
  }
  
  @Secured(ORGANIZATION_ADMIN)
  @Put("/{organizationKey}/licenses/{licenseId}")
  public License updateLicense(@Authorized User actor, @PathParam("organizationKey") Organization organization
                             ,@PathParam("licenseId") ObjectId licenseId
                             ,@Body PatchUpdate<License> licenseUpdates) {
    // Existence inside the organization is checked here; the actual change is delegated to
    // LicenseManager.
    License license = resolve(LicenseStore.class).findByIdInOrganization(organization.id, licenseId);
    NotFoundException.checkNotNull(license);
    
    return resolve(LicenseManager.class).updateLicenseAssignment(organization, actor, license, licenseUpdates);
  }

  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/licenses")
  public void assignLicense(@Authorized User actor,
        @PathParam("organizationKey") Organization organization,
        @Body NewAssignmentRequest assignmentInfo) {

    LicenseManager licenseManager = resolve(LicenseManager.class);
    // A license choice is required, and its type must be one that invitations may use.
    LicenseInfo licenseInfo = assignmentInfo.getLicenseInfo();
    BadRequestException.checkNotNull(licenseInfo, "Please select a license to assign the user.");
    if (!licenseManager.isValidInvitationLicenseType(licenseInfo.type)) {
      throw new ForbiddenException("The selected license type cannot be used for invitations.");
    }
    
    boolean assigned;
    // userId wins when both userId and invitee are given: a member gets a license assigned, while
    // an invited address only gets one reserved.
    if (assignmentInfo.userId != null) {
      BadRequestException.checkTrue(organization.hasMember(assignmentInfo.userId), "This user doesn't belong to the organization.");
      assigned = licenseManager.assignLicense(organization, assignmentInfo.userId, licenseInfo, actor);
    } else if (assignmentInfo.invitee!=null) {
      BadRequestException.checkTrue(organization.hasInvitation(assignmentInfo.invitee), "There is no invitation for the specified email.");
      assigned = licenseManager.reserveLicense(organization, assignmentInfo.invitee, licenseInfo, actor);
    } else {
      throw new BadRequestException("You have to specify a user or invitee.");
    }

    // A false result from either call becomes a 400 saying no license was available.
    BadRequestException.checkTrue(assigned, "There was no license available.");
  }

  @Secured
  @Get("/{organizationKey}/features")
  public List<Feature> getFeatures(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // The features come from the actor's feature cache; the path organization is not used.
    return actor.getFeatureCache().getFeatures();
  }

  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/groups")
  public Group createGroup(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @Body Group group) {
    // A missing body makes an empty group, and organizationId is always set from the path,
    // whatever the body says.
    if (group==null) {
      group = new Group();
    }
    group.organizationId(organization.id);
    if (group.getUserIds()!=null) {
      // Every listed user must be a member; the check runs before the save, so a rejected request
      // writes nothing.
      BadRequestException.checkTrue(
        organization.hasMembers(group.getUserIds()),
        "Not all users are in the authenticated organization ("+organization.key+"): "+group.getUserIds());
    }
    
    GroupStore groupStore = resolve(GroupStore.class);
    groupStore.save(group);

    // Also update info in User collection for all members
    if (group.getUserIds()!=null) {
      // Each user gets the group id added after the group is saved, because the id is read from
      // the saved group.
      for (ObjectId userId : group.getUserIds()) {
        resolve(UserStore.class).addGroup(userId, group.getId());
      }
    }
    
    return group;
  }

  @Secured(ORGANIZATION_ADMIN)
  @Put("/{organizationKey}/groups/{groupId}")
  public Group updateGroup(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @PathParam("groupId") ObjectId groupId,
      @Body PatchUpdate<Group> groupUpdates) {
    
    // Only a null body is rejected here; the updates are then compared with the stored group found
    // within the organization.
    BadRequestException.checkNotNull(groupUpdates, "Body must contain a group");
    
    Group group = resolve(GroupStore.class).findById(organization.id, groupId);
    NotFoundException.checkNotNull(group);
    
    if (groupUpdates.updates.getUserIds()!=null) {
      // The stored and requested user id lists are compared: each added user must be an
      // organization member and gets the group on the user side, and each removed user loses it.
      ListDiff<ObjectId> diff = ListDiff.of(group.getUserIds(), groupUpdates.updates.getUserIds());
      for (ObjectId userId: diff.additions) {
        BadRequestException.checkTrue(
            organization.hasMember(userId),
            "The user "+userId+" is not part of the organization.");
        // Also update info in User collection for all members
        resolve(UserStore.class).addGroup(userId, groupId);
      }
      for (ObjectId userId: diff.deletions) {
        resolve(UserStore.class).deleteGroup(userId, groupId);
      }
    }
    
    // The group document is patched after the user side is updated and reloaded when changed; an
    // empty patch returns the group as loaded.
    Patch patch = resolve(GroupStore.class).createPatch(group, groupUpdates);
    if (!patch.isEmpty()) {
      resolve(GroupStore.class).update(patch);
      group = resolve(GroupStore.class).findById(organization.id, groupId);
    }
    
    return group;
  }

  @Secured(ORGANIZATION_ADMIN)
  @Get("/{organizationKey}/groups/{groupId}")
  public Group getGroup(@Authorized User actor,
      @PathParam("organizationKey") Organization organization,
      @PathParam("groupId") ObjectId groupId) {

    // Group lookup is scoped to the organization, and a missing group gives 404.
    Group group = resolve(GroupStore.class).findById(organization.id, groupId);
    NotFoundException.checkNotNull(group, "Group not found");
    return group;
  }

  @Secured(checkLicense=false)
  @Get("/{organizationKey}/groups")
  public List<Group> getGroups(@Authorized User actor,
      @PathParam("organizationKey") Organization organization) {
    // Marked checkLicense=false, so the group list is available without the license check.
    return resolve(GroupStore.class).findInOrganization(organization.id);
  }

  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/groups/{groupId}")
  public void deleteGroup(@Authorized User actor,
        @PathParam("organizationKey") Organization organization,
        @PathParam("groupId") ObjectId groupId) {
    // delete the group object
    if (!resolve(GroupStore.class).delete(organization.id, groupId)) {
      // A not found exception here instead of just returning so the caller knows something went wrong!
      throw new NotFoundException();
    }
    
    // Delete the users groups array
    resolve(UserStore.class).deleteGroupFromAllUsers(groupId);
    
    // delete the group from all workflow structures
    MongoCollection editorWorkflowStoreCollection = resolve(EditorWorkflowStore.class).getDbCollection();
    MongoCollection workflowStoreCollection = resolve(WorkflowStore.class).getWorkflowsCollection();
    resolve(EditorWorkflowStore.class).deleteGroupAccessFromWorkflows(editorWorkflowStoreCollection, organization, groupId);
    resolve(EditorWorkflowStore.class).deleteGroupAccessFromWorkflows(workflowStoreCollection, organization, groupId);
    // delete the group from all cases
    resolve(CaseStore.class).deleteGroupFromCases(organization, groupId);
    // delete the group from all tasks
    resolve(TaskStore.class).deleteGroupFromTasks(organization, groupId);
  }

  /**
   * Add a member to group.
   * It is necessary to specify the member object in the JSON body properly. E.g.
   * <pre>{ "id": 584b8af7760d7c68576dc250 }</pre> 
   */
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/groups/{groupId}/members")
  public User addGroupMember(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@PathParam("groupId") ObjectId groupId // refers to a group
      , @Body User member) {
    
    // Get group
    GroupStore groupStore = resolve(GroupStore.class);
    // The group must exist in the organization before anything is written.
    Group group = groupStore.findById(organization.getId(), groupId);
    NotFoundException.checkNotNull(group, "Group '" + groupId + "' not found");
    
    // A missing body and a body without an id both end in 400.
    ObjectId memberId = member != null ? member.getId() : null;
    BadRequestException.checkNotNull(memberId
        , "Adding a group member requires an body in the body with one field: 'id' that refers to a user id");
    
    // Add group to group member
    member = resolve(UserStore.class).addMemberGroupId(organization.getId(), memberId, groupId);
    NotFoundException.checkNotNull(member, "Member '" + memberId + "' not found");
    
    // Add group member to group
    groupStore.addGroupMember(group.getId(), memberId);

    return member;
  }

  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/groups/{groupId}/members/{memberId}")
  public void deleteGroupMember(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@PathParam("groupId") ObjectId groupId
      ,@PathParam("memberId") ObjectId memberId) {
    
    GroupStore groupStore = resolve(GroupStore.class);
    // removeGroupMember returns null when the group or membership is not found, which gives 404
    // before the user side is changed.
    Group group= groupStore.removeGroupMember(organization.getId(), groupId, memberId);
    NotFoundException.checkNotNull(group, "Group '" + groupId + "' with member '"+memberId+"' not found");

    UserStore userStore = resolve(UserStore.class);
    // The user side is cleaned with the same organization, user and group ids.
    userStore.removeUserGroupId(organization.getId(), memberId, groupId);
  }

  /**
   * Gets the list of users in the group
   */
  @Secured
  @Get("/{organizationKey}/groups/{groupId}/members")
  public List<User> getGroupMembers(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@PathParam("groupId") ObjectId groupId
      ,@QueryParam("offset") @DefaultLong(0) Long offset
      ,@QueryParam("pagesize") @DefaultLong(100) Long pagesize
      ,RequestContext context
  ) {
    // The group is checked for existence in the organization first, because the member query below
    // filters by group id alone.
    GroupStore groupStore = resolve(GroupStore.class);
    // get the group
    Group group = groupStore.findById(organization.getId(), groupId);
    NotFoundException.checkNotNull(group);
    // get users in group
    return resolve(UserStore.class).findStubByGroupId(groupId, "lastName", offset, pagesize, context);
  }
  
  @Secured(checkLicense=false)
  @Post("/{organizationKey}/purchase")
  public void createPurchaseOrder(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@Body PurchaseOrder order) {
    // Marked checkLicense=false and without ORGANIZATION_ADMIN. The order must be present and have
    // a public license type.
    BadRequestException.checkNotNull(order, "The actual order is missing.");
    
    LicenseManager licenseManager = resolve(LicenseManager.class);
    BadRequestException.checkTrue(licenseManager.isValidPublicLicenseType(order.getLicenseType()),
        "You cannot purchases licenses of type "+order.getLicenseType());
    
    // Academic and developer orders skip the count and billing checks and go to
    // activateFreeEdition.
    if ("academic".equals(order.getLicenseType())
        || "developer".equals(order.getLicenseType())) {
      activateFreeEdition(order, actor, organization);
      
    } else {
      // check if enough licenses are ordered
      ConflictException.checkTrue(
          order.getCount()!=null && order.getCount()>=organization.getMemberCount(),
          "You must order at least "+organization.getMemberCount() + " licenses.");
  
      PurchaseOrderStore store = resolve(PurchaseOrderStore.class);
      // check if we support the billing type
      BadRequestException.checkTrue(PurchaseOrderStore.isValidBillingType(order.getBillingType()),
          "The billing type "+order.getBillingType()+" is not supported.");
      
      // create a list of licenses and assign to all current users
      LicenseProfile.LicenseConfig config = new LicenseProfile.LicenseConfig(order.getLicenseType(), order.getCount(), (Long) null, true);
      List<License> licenses = licenseManager.createLicenses(organization, config);
      licenseManager.assignToAllMembers(organization, config.toLicenseInfo(), actor);
      // The ids of the created licenses are collected into a set and copied to the order as a
      // LinkedList.
      Set<ObjectId> licenseIds = ModelUtil.collectIdsOfFields(licenses, "id");
      
      order. orderedById(actor.id)
            .organizationId(organization.id)
            .created(LocalDateTime.now())
            .licenseIds(new LinkedList<>(licenseIds));
      
      // save the order, record the event and send the purchase order mail
      resolve(PurchaseOrderStore.class).save(order);
      LicensePurchasedEvent licensePurchasedEvent = LicensePurchasedEvent.create(organization, actor, order);
      resolve(AdminEventStore.class).insert(licensePurchasedEvent);
      resolve(MailService.class).sendPurchaseOrderMail(organization, actor, order);
    }
  }
  
  /** handles the internal activation of academic or developer editions 
   * for which no purchase order is needed. */
  private void activateFreeEdition(PurchaseOrder order, User actor, Organization organization) {
    
    LicenseManager licenseManager = resolve(LicenseManager.class);
    String profileId = null;
    if ("developer".equals(order.getLicenseType())) {
      // Developer needs at most one member; its count is forced to 1 whatever was ordered.
      if (organization.getMemberCount()>1) {
        throw new BadRequestException("Your organization contains to many members and invitations to downgrade to the Developer edition.");
      }
      order.count(1l);
      profileId = "dev";
    } else if ("academic".equals(order.getLicenseType())) {
      profileId = "academic";
    }
    
    try {
      // The event is inserted only when activation succeeds; an activation exception becomes a 400
      // saying the edition was already activated.
      licenseManager.activateLicenseProfile(profileId, organization, actor);
      LicenseProfileActivatedEvent adminEvent = LicenseProfileActivatedEvent.create(organization, actor, profileId);
      resolve(AdminEventStore.class).insert(adminEvent);
    } catch (LicenseProfileActivationException e) {
      throw new BadRequestException("The edition was already activated.", e);
    }

    order
      .orderedById(actor.id)
      .organizationId(organization.id)
      .created(LocalDateTime.now());
    
    // Generators of the ordered type take precedence; licenses of that type are linked only when
    // no generator matches, and if neither matches the order is saved without ids.
    List<LicenseGenerator> gens = licenseManager.filterGenerators(organization.id, order.getLicenseType(), null, null, null, null, null);
    if (!gens.isEmpty()) {
      order.generatorIds(new ArrayList<>(ModelUtil.collectIdsOfFields(gens, "id")));
    } else {
      List<License> licenses = licenseManager.filterLicenses(organization.id, null, null, null, null, order.getLicenseType(), null, null, null, null);
      if (!licenses.isEmpty()) {
        order.licenseIds(new ArrayList<>(ModelUtil.collectIdsOfFields(licenses, "id")));
      }
    }
    resolve(PurchaseOrderStore.class).save(order);
    // Unlike paid orders, no purchase order mail is sent for free editions.
    LicensePurchasedEvent licensePurchasedEvent = LicensePurchasedEvent.create(organization, actor, order);
    resolve(AdminEventStore.class).insert(licensePurchasedEvent);
  }
  
  /**
   * Has no Secured annotation; it returns URLs, mail domains, registration and authentication
   * settings, and license types from the configuration and LicenseManager.
   */
  @Get("/systemconfiguration")
  public SystemConfiguration getSystemConfiguration() {
    Configuration configuration = dependencies.get(Configuration.class);
    SystemConfiguration systemConfig = new SystemConfiguration();
    systemConfig
      .baseUrl(configuration.getBaseUrl())
      .mailDomain(configuration.getMailDomain())
      .recipientMailDomain(configuration.getRecipientMailDomain())
      .registrationEnabled(configuration.getOnpremiseConfig().isRegistrationEnabled())
      .authenticationProviders(configuration.getOnpremiseConfig().getAuthenticationProviders())
      .licenseTypes(resolve(LicenseManager.class).getLicenseTypes());

    return systemConfig;
  }
  
  
  // -- ldap configuration --------------------------------------
 
  @Secured(ORGANIZATION_ADMIN)
  @Get("/{organizationKey}/ldap")
  public LdapConfiguration getLdapConfiguration(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization) {
    // Returns whatever the store finds for the organization, which may be null.
    return resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
  }
  
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/ldap")
  public LdapConfiguration createLdapConfiguration(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@Body LdapConfiguration ldapConfiguration) {
    
    // Every LDAP endpoint needs the Component.LdapSynchronisation feature; a missing body gives
    // 400.
    actor.checkFeature("Component.LdapSynchronisation");
    BadRequestException.checkNotNull(ldapConfiguration, "The configuration object is missing.");
    
    LdapConfiguration existing = resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
    // Only one configuration per organization is allowed; a second create gives 400.
    BadRequestException.checkTrue(existing == null, "There is already a LDAP configuration for this organization.");
    
    // The id is cleared, the organization is taken from the path, and valid starts as false, so
    // synchronise stays blocked until validate stores a valid result.
    ldapConfiguration
      .id(null)
      .organizationId(organization.getId())
      .valid(false);
    return resolve(LdapConfigurationStore.class).insert(ldapConfiguration);
  }
  
  @Secured(ORGANIZATION_ADMIN)
  @Put("/{organizationKey}/ldap")
  public LdapConfiguration updateLdapConfiguration(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization
      ,@Body PatchUpdate<LdapConfiguration> update) {
    
    actor.checkFeature("Component.LdapSynchronisation");
    LdapConfiguration ldapConfiguration = resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
    NotFoundException.checkNotNull(ldapConfiguration);
    
    // The store is written only when the patch is non-empty.
    Patch patch = resolve(LdapConfigurationStore.class).createPatch(ldapConfiguration, update);
    if (!patch.isEmpty()) {
      ldapConfiguration = resolve(LdapConfigurationStore.class).update(patch);
    }
    return ldapConfiguration;
  }

  @Secured(ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/ldap")
  public void deleteLdapConfiguration(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization) {
    actor.checkFeature("Component.LdapSynchronisation");
    
    LdapConfiguration ldapConfiguration = resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
    // Deleting when no configuration exists is not an error.
    if (ldapConfiguration!=null) {
      resolve(LdapConfigurationStore.class).delete(ldapConfiguration);
    }
  }

  /**
   * Validates the LDAP configuration stored for the organization.
   * 
   * <p>
   * Creates a connection to the LDAP server, validates the configuration
   * and stores the resulting validity.
   */
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/ldap/validate")
  public LdapValidationResult validateLdapConfiguration(@Authorized User actor
                                                       ,@PathParam("organizationKey") Organization organization) {
    actor.checkFeature("Component.LdapSynchronisation");
    
    LdapConfiguration ldapConfiguration = resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
    NotFoundException.checkNotNull(ldapConfiguration);
    // A connector is built from the stored configuration and handed to an LdapSynchroniser
    // together with the configuration and dependencies.
    LdapConnector ldapConnector = resolve(LdapConnectionFactory.class).createLdapConnector(ldapConfiguration);
    LicenseManager licenseManager = resolve(LicenseManager.class);
    LdapSynchroniser synchroniser = new LdapSynchroniser(ldapConnector, ldapConfiguration, dependencies);
    LdapValidationResult result = synchroniser.validateConfiguration();
    
    // Update the valid property on the configuration object
    if (result.isValid() != ldapConfiguration.isValid()) {
      resolve(LdapConfigurationStore.class).updateSetValidity(organization.getId(), ldapConfiguration.getId(), result.isValid());
    }
    
    // The connector is closed after the result is stored and before the result is returned.
    ldapConnector.close();
    
    return result;
  }
  
  @Secured(ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/ldap/synchronise")
  public LdapSynchronisationResult synchroniseLdapUsersAndGroups(@Authorized User actor
      ,@PathParam("organizationKey") Organization organization) {
    actor.checkFeature("Component.LdapSynchronisation");
    
    LdapConfiguration ldapConfiguration = resolve(LdapConfigurationStore.class).findByOrganizationId(organization.getId());
    NotFoundException.checkNotNull(ldapConfiguration);
    // Synchronisation needs the stored valid flag, which create sets to false and validate
    // updates; otherwise it fails with 409.
    ConflictException.checkTrue(ldapConfiguration.isValid(), "The LDAP configuration is not valid.");
    
    LdapConnector ldapConnector = resolve(LdapConnectionFactory.class).createLdapConnector(ldapConfiguration);
    LdapSynchroniser synchroniser = new LdapSynchroniser(ldapConnector, ldapConfiguration, dependencies);
    LdapSynchronisationResult result = synchroniser.sync();
    // The connector is closed after sync returns, and the result is passed to the caller
    // unchanged.
    ldapConnector.close();
    
    return result;
  }
}
