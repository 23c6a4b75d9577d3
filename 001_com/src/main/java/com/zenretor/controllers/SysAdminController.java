package com.zenretor.controllers;

import static com.zenretor.rest.Authorization.SYS_ADMIN;

import com.zenretor.controllers.model.About;
import com.zenretor.controllers.model.AdminSystemConfiguration;
import com.zenretor.controllers.model.LeaveRequest;
import com.zenretor.controllers.model.LicenseBatchUpdate;
import com.zenretor.controllers.model.NewLicenseRequest;
import com.zenretor.controllers.model.NewUser;
import com.zenretor.db.FileSystem;
import com.zenretor.db.RequestLogger;
import com.zenretor.mail.MailService;
import com.zenretor.model.Feedback;
import com.zenretor.model.Log;
import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.Registration;
import com.zenretor.model.User;
import com.zenretor.model.admin.AbstractBatchEvent;
import com.zenretor.model.admin.AdminEvent;
import com.zenretor.model.admin.BatchDeletedEvent;
import com.zenretor.model.admin.BatchUpdatedEvent;
import com.zenretor.model.admin.LicenseCreatedEvent;
import com.zenretor.model.admin.LicenseDeletedEvent;
import com.zenretor.model.admin.LicenseGeneratorCreatedEvent;
import com.zenretor.model.admin.LicenseGeneratorDeletedEvent;
import com.zenretor.model.admin.LicenseGeneratorUpdatedEvent;
import com.zenretor.model.admin.LicenseUpdatedEvent;
import com.zenretor.model.admin.OrganizationDisabledEvent;
import com.zenretor.model.admin.OrganizationEnabledEvent;
import com.zenretor.model.admin.PurchaseOrderCompletedEvent;
import com.zenretor.model.admin.PurchaseOrderRejectedEvent;
import com.zenretor.model.admin.UserDisabledEvent;
import com.zenretor.model.admin.UserEnabledEvent;
import com.zenretor.model.license.Feature;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseGenerator;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.model.permissions.LicenseAssignmentPermission;
import com.zenretor.model.permissions.LicenseProfilePermission;
import com.zenretor.model.permissions.OwnPackagePermission;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.AdminEventStore;
import com.zenretor.product.db.stores.FeatureStore;
import com.zenretor.product.db.stores.FeedbackStore;
import com.zenretor.product.db.stores.LicenseGeneratorStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.LogStore;
import com.zenretor.product.db.stores.PropertyStore;
import com.zenretor.product.db.stores.PurchaseOrderStore;
import com.zenretor.product.db.stores.ReleaseNotesStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.RegistrationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.system.HealthCheck;
import com.zenretor.product.system.ReleaseNote;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultLong;
import com.zenretor.rest.Delete;
import com.zenretor.rest.FileStream;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.ResponseContentType;
import com.zenretor.rest.Secured;
import com.zenretor.util.CollectionUtil;
import com.zenretor.util.ModelUtil;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.ServiceUnavailableException;
import com.zenretor.workflow.impl.util.Lists;
import com.google.common.collect.ImmutableList;
import com.mongodb.gridfs.GridFSDBFile;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysAdminController extends AbstractController {
  
  private static final Logger log = LoggerFactory.getLogger(SysAdminController.class);
  
  private static final Pattern PATTERN_ACTIVITIES_UPDATED = Pattern.compile(".*/activities/\\w*");
  
  @Secured(SYS_ADMIN)
  @Get("/admin/logs")
  public List<Log> getLogs(@QueryParam("debug") Boolean debug,
    @QueryParam("organizationId") ObjectId organizationId,
    @QueryParam("userId") ObjectId userId,
    @QueryParam("pr") ObjectId processId,
    @QueryParam("piid") ObjectId processInstanceId,
    @QueryParam("caseId") ObjectId caseId,
    @QueryParam("method") String method,
    @QueryParam("path") String path,
    @QueryParam("statusCode") Integer statusCode,
    @QueryParam("msg") String msg,
    @QueryParam("dur") Long duration,
    @QueryParam("before") LocalDateTime before,
    @QueryParam("after") LocalDateTime after,
    @QueryParam("sort") String sort,
    @QueryParam("pagesize") Long pagesize,
    @QueryParam("offset") Long offset) {
    // Clears this thread's request log buffer before querying, so the log lookup itself is not
    // recorded as entries of the request being inspected.
    RequestLogger.currentRequestLogs.set(null);
    List<Log> logs = findByFilter(debug, organizationId, userId, processId, processInstanceId, caseId,
      method, path, statusCode, msg, duration, before, after, sort, offset, pagesize);
    // dereferencing
    Set<ObjectId> orgIds = new HashSet<>();
    Set<ObjectId> userIds = new HashSet<>();
    for (Log log : logs) {
      if (log.organizationId != null) {
        orgIds.add(log.organizationId);
      }
      if (log.userId != null) {
        userIds.add(log.userId);
      }
    }
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class)
      .findStubsByIds(orgIds));
    Map<ObjectId, User> users = resolve(UserStore.class).findStubMap(userIds);
    for (Log log : logs) {
      if (log.organizationId != null) {
        // A referenced organization that no longer exists maps to null here, so the entry is
        // attached with a null organization rather than failing.
        log.organization(orgs.get(log.organizationId));
      }
      if (log.userId != null) {
          // Missing users likewise resolve to null from the stub map.
          log.user(users.get(log.userId));
      }
    }
    return logs;
  }
  
  /**
   * Returns entries from the DB based on filter criteria.
   * 
   * @param debug return debug messages or not
   * @param organizationId returned entries are filtered based on the organization
   * @param userId returned entries are filtered based on the user id
   * @param processId returned entries are filtered based on the process id
   * @param processInstanceId returned entries are filtered based on the process instance id
   * @param caseId returned entries are filtered based on the case id
   * @param method returned entries are filtered based on the HTTP method
   * @param path returned entries are filtered based on the paths
   * @param statusCode returned entries are filtered based on the status code
   * @param message returned entries are filtered based on the message
   * @param duration returned entries are filtered based on the duration
   * @param before returned entries are filtered to show only entries created before the passed date 
   * @param after returned entries are filtered to show only entries created after the passed date
   * @param sort sort results by the order of entry creation or duration
   * @param offset the result offset
   * @param pagesize limit on the size of the result
   * @return entries matching the filter criteria
   */
  public List<Log> findByFilter(Boolean debug, ObjectId organizationId, ObjectId userId, ObjectId processId,
      ObjectId processInstanceId, ObjectId caseId, String method, String path, Integer statusCode, String message,
      Long duration, LocalDateTime before, LocalDateTime after, String sort, Long offset, Long pagesize) {
    Query query = new Query();
    // if debug is explicitly false, only show logs with lower loglevel
    if (Boolean.FALSE.equals(debug)) {
      // Only entries with level below 7 are kept. A null debug flag applies no level filter, so
      // debug entries are included by default.
      query.lt("level", 7);
    }
    // filter for userId
    if (userId != null) {
      query.equal("u", userId);
    }
    // filter for processInstanceId
    if (processInstanceId != null) {
      query.equal("pid", processInstanceId);
    }
    // filter for processId
    if (processId != null) {
      query.equal("pr", processId);
    }
    // filter for caseId
    if (caseId != null) {
      query.equal("caseId", caseId);
    }
    // filter for organizationId
    if (organizationId != null) {
      query.equal("organizationId", organizationId);
    }
    // filter for method name
    if (method != null) {
      // The HTTP method is upper-cased so that "get" and "GET" select the same entries. This
      // assumes methods are stored in upper case.
      query.equal("method", method.toUpperCase());
    }
    // filter for path
    if (path != null) {
      // The path is quoted before compiling, so regex characters in the input match literally. The
      // pattern is unanchored, so it matches any stored path that contains the text, e.g. "users"
      // matches "/api/v1/users/42".
      query.equal("path", Pattern.compile(Pattern.quote(path)));
    }
    // filter for status code
    if (statusCode != null) {
      query.equal("sc", statusCode);
    }
    // filter for inside log message
    if (message != null) {
      // Quoted like the path filter, so this is a literal substring match against any message in
      // the nested logs array.
      query.equal("logs.msg", Pattern.compile(Pattern.quote(message)));
    }
    // filter for duration
    if (duration != null) {
      // Keeps entries whose "dtot" is strictly greater than the given value.
      query.gt("dtot", duration);
    }
    
    // filter for time range
    if (before != null && after != null) {
      // When both bounds are given, they are combined with an explicit "and". Two separate lt/gt
      // calls on the same "time" key could otherwise end up as one key holding a single condition.
      // The range is exclusive on both ends.
      query.and(new Query().lt("time", before), new Query().gt("time", after));
    } else if (before != null) {
      query.lt("time", before);
    } else if (after != null) {
      query.gt("time", after);
    }
    
    // calculating total result size
    RequestContext ctx = RequestContext.current();
    // The total count is taken before sorting and paging are applied, so it reflects every
    // matching entry, not just the returned page. It is skipped when no request context is bound,
    // for example when this is called outside an HTTP request.
    if (ctx != null) {
      // This runs a second query against the log store, so every filtered request costs a count
      // plus a find.
      ctx.setResultSize(resolve(LogStore.class).count(query));
    }

    // sort logs by order of creation or duration
    if ("dur".equals(sort)) {
      // sort by load time of whole request
      query.orderDesc("dtot");
    } else {
      // default sort by time of log creation
      query.orderDesc("time");
    }
    
    if (offset == null) {
      offset = 0L;
    }
    // The page size is clamped to 1..100, and a missing or non-positive value becomes 10. For
    // example, pagesize=0 gives 10 and pagesize=500 gives 100.
    if (pagesize == null || pagesize < 1) {
      pagesize = 10L;
    } else if (pagesize > 100) {
      pagesize = 100L;
    }
    
    // The Long values are narrowed with intValue(). An offset above Integer.MAX_VALUE would wrap
    // around, while the page size already fits because of the clamp above.
    query.page(offset.intValue(), pagesize.intValue());
    return resolve(LogStore.class).findLogs(query);
  }
  
  /**
   * String.format runs once, only to turn each %n into the platform line separator. The {0}, {1}
   * and {2} placeholders are left for MessageFormat in admin(). Single quotes must not be added to
   * this template, because MessageFormat treats them as escape characters.
   */
  private static final String TEMPLATE =
   String.format("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"%n"
   + "        \"http://www.w3.org/TR/html4/loose.dtd\">%n"
   + "<html>%n"
   + "<head>%n"
   + "  <title>Operations{2}</title>%n"
   + "</head>%n"
   + "<body>%n"
   + "  <h1>Operational Menu{2}</h1>%n"
   + "  <ul>%n"
   + "    <li><a href=\"{0}{1}\">Ping</a></li>%n"
   + "  </ul>%n"
   + "</body>%n"
   + "</html>");

  @Secured(SYS_ADMIN)
  @Get("/admin")
  @ResponseContentType("text/html")
  public String admin(RequestContext context) {
    HttpServletRequest req = context.getHttpServletRequest();
    // This builds the base URL from the servlet context and servlet path, so the links still work
    // when the application is deployed under a non-root context.
    String path = req.getContextPath() + req.getServletPath() + "/api/v1";
    // The arguments fill {0} with the base path, {1} with the ping suffix and {2} with the title
    // suffix. With context "/app" and servlet "/rest", the link becomes "/app/rest/api/v1/ping".
    return MessageFormat.format(TEMPLATE, path, "/ping", " (Zenvolor Workflow)");
  }

  /**
   * This simply answers with a pong to let management tools know
   * that everything is working in a basic way.
   * 
   * @return "pong"
   */
  @Get("/admin/ping")
  @ResponseContentType("text/plain")
  public String ping(RequestContext context) {
    // send "Cache-Control - must-revalidate,no-cache,no-store" in order to prevent caching
    context.getHttpServletResponse().addHeader("Cache-Control", "must-revalidate,no-cache,no-store");
    return "pong";
  }
  
  /**
   * This checks the health of the application and answers with
   * "service unavailable" if the check fails.
   */
  @Get("/admin/health")
  public void health() {
    HealthCheck healthCheck = new HealthCheck(resolve(PropertyStore.class));
    if (!healthCheck.check()) {
      // interrupt request logging before failing
      RequestLogger.interruptLogging();
      throw new ServiceUnavailableException();
    }
  }
  
  /**
   * Gets all registered organizations
   * @param actor The authorized user (service not available to normal user)
   * @param searchQuery The search query to filter the result using the organization name
   * @param offset The offset of the result set
   * @param pagesize The page size of the result set
   * @param context The request context
   * @return The list of organizations that matched the search query page
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/organizations")
  public List<Organization> getOrganizations(@Authorized User actor, 
      @QueryParam("query") String searchQuery,
      @QueryParam("offset") Long offset, 
      @QueryParam("pagesize") @DefaultLong(25) Long pagesize, 
      RequestContext context) {
    return resolve(OrganizationStore.class).findByFilter(searchQuery, offset, pagesize, context);
  }   
  
  /**
   * Detail view of a organization
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @return The Organization with populated admins and Systemusers
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/organizations/{organizationId}")
  public Organization getOrganization(@Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId) {
    Organization organization = checkOrganization(organizationId);

    // Admins and system users are loaded only when ids exist, which avoids store calls with empty
    // id lists. If the list is empty or null, that field stays unpopulated.
    if (organization.adminIds != null && !organization.adminIds.isEmpty()) {
      organization.admins(resolve(UserStore.class).findStubByIds(organization.adminIds));
    }
    if (organization.systemUserIds != null && !organization.systemUserIds.isEmpty()) {
      organization.systemUsers(resolve(UserStore.class).findStubByIds(organization.systemUserIds));
    }
    return organization;
  }
  
  /**
   * Write service to update Organization attributes like the name and the custom CSS
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @param updates The update object
   * @return The updated Organization 
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/organizations/{organizationId}")
  public Organization updateOrganization(@Authorized User actor,
      @PathParam("organizationId") ObjectId organizationId, 
      @Body PatchUpdate<Organization> updates
      ) {
    Organization organization = checkOrganization(organizationId);
    // Only id, name and customCSS from the patch are kept. Any other fields sent by the client are
    // dropped before the update is delegated.
    PatchUpdate<Organization> organizationUpdates = ModelUtil.limitUpdateToFields(updates, "id", "name", "customCSS");
    return resolve(OrganizationController.class).updateOrganization(actor, organization, organizationUpdates);
  }

  /**
   * Gets all User entries
   * @param actor The authorized user (service not available to normal user)
   * @param searchQuery The search query to filter the users
   * @param groupId The group id that all filtered users belong to (optional)
   * @param organizationId The organization id that all filtered users belong to (optional)
   * @param offset The offset of the result set
   * @param pagesize The page size of the result set
   * @param ctx The Request context
   * @return The list of users that matched the search query in the page
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/users")
  public List<User> getUsers(@Authorized User actor,
      @QueryParam("query") String searchQuery,
      @QueryParam("groupId") ObjectId groupId, 
      @QueryParam("organizationId") ObjectId organizationId,
      @QueryParam("offset") Long offset, 
      @QueryParam("pagesize") @DefaultLong(25) Long pagesize, 
      RequestContext ctx) {
    Organization organization = null;
    if (organizationId != null) {
      // The organization is checked first, so an unknown organizationId yields 404 even when the
      // query is an id.
      organization = checkOrganization(organizationId);
    }
    // A search text that parses as an ObjectId is treated as a direct user id lookup. In that case
    // the organization and group filters are ignored, and the result size is 0 or 1.
    if (searchQuery != null && ObjectId.isValid(searchQuery.trim())) {
      List<User> users = resolve(UserStore.class).findByIds(Lists.of(new ObjectId(searchQuery.trim())));
      ctx.setResultSize(users.size());
      return users;
    }
    // The true flag and the organization object, which may be null, are passed straight through to
    // the store filter.
    return resolve(UserStore.class).findByFilter(organization, true, searchQuery, groupId, offset, pagesize, ctx);
  }

  /**
   * Detail view of a User entry
   * @param actor The authorized user (service not available to normal user)
   * @param userId The user id
   * @return The User entry for the given userId
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/users/{userId}")
  public User getUser(@Authorized User actor, @PathParam("userId") ObjectId userId) {
    // The three lookups below require an existing user, so a missing id is 400 and an unknown one
    // is 404.
    BadRequestException.checkNotNull(userId, "The userId is missing.");
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user, "The user " + userId + " does not exist.");
    LicenseManager licenseManager = resolve(LicenseManager.class);
    // A null organization is passed here, presumably to get the user's licenses across all
    // organizations; the effect of the true flag is defined by LicenseManager.
    user.licenses(licenseManager.findLicensesForUser(null, user.id, true));
    user.organizations(resolve(OrganizationStore.class).findStubsByIds(user.organizationIds));
    return user;
  }

  /**
   * Creates a new user and adds him to the given organization
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @param newUser The new user
   * @return The new user
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/organizations/{organizationId}/invitations")
  public Object createUser(@Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId, 
      @Body NewUser newUser) {
    Organization organization = checkOrganization(organizationId);
    return resolve(OrganizationController.class).createUser(actor, organization, newUser);
  }

  /**
   * Deletes an invitation of a given email address
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @param inviteeMailAddress The email address of the registration request
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/organizations/{organizationId}/invitations/{inviteeMailAddress}")
  public void deleteInvitation(@Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId,
      @PathParam("inviteeMailAddress") String inviteeMailAddress) {
    Organization organization = checkOrganization(organizationId);
    resolve(OrganizationController.class).removeInvitation(actor, organization, inviteeMailAddress);

  }

  /**
   * Resends invitation mail to a invited user
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @param inviteeMailAddress The email address of the registration request
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/organizations/{organizationId}/invitations/{inviteeMailAddress}/resend")
  public void resendInvitation(@Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId,
      @PathParam("inviteeMailAddress") String inviteeMailAddress) {
    Organization organization = checkOrganization(organizationId);
    resolve(OrganizationController.class).resendInvitationMail(actor, organization, inviteeMailAddress);
  }
  
  /**
   * Writes the picture from a user to the stream.
   * @param actor The authorized user
   * @param userId The user id
   * @return A filestream containing the user picture (or default picture if not available)
   */
  @Secured
  @Get("/admin/users/{userId}/picture")
  public FileStream getUserPicture(@Authorized User actor,
      @PathParam("userId") ObjectId userId) {
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile gridFsFile = fileSystem.findPictureByUserId(userId);
    // When no stored picture exists, the generic unknown-user image is streamed instead of
    // returning 404.
    if (gridFsFile == null) {
      return resolve(UserController.class).getUnknownUserStream();
    }
    return new FileStream(gridFsFile);
  }

  /**
   * Creates a system user (consumer) and returns it.
   * @param newSystemUser The new system user to be created
   * @return The new system user 
   */
  @Secured(SYS_ADMIN)
  @Post("/zenvolor/systemUser")
  public User createZenvolorSystemUser(@Body NewUser newSystemUser) {

    User systemUser = new User()
      .firstName(newSystemUser.firstName)
      .lastName(newSystemUser.lastName)
      .color(newSystemUser.color)
      .emailAddress(newSystemUser.emailAddress)
      .systemUser(true)
      .token(newSystemUser.token)
      .permissions(ImmutableList.of(
        new LicenseProfilePermission().profileId("oem-zenvolor"),
        new LicenseProfilePermission().profileId("trial-zenvolor"),
        new LicenseAssignmentPermission().
          licenseType("oem-zenvolor").
          priority(5),
        new LicenseAssignmentPermission().
          licenseType("trial-zenvolor").
          priority(9),
        new OwnPackagePermission().packages(ImmutableList.of("zenvolor", "integrationworker"))
      ));

    // the password is optional; if given, only its hash is stored
    if (newSystemUser.password != null) {
      // A fresh salt is generated for each hash, so equal passwords produce different stored
      // hashes. The plaintext is never put on the user.
      systemUser.passwordHash(BCrypt.hashpw(newSystemUser.password, BCrypt.gensalt()));
    }

    // No uniqueness check on the email address or token is made here; any such constraint is left
    // to the store.
    resolve(UserStore.class).insert(systemUser);
    return systemUser;
  }

  /**
   * Adds a system user to an organization
   * @param actor The authorized user (service not available to normal user)
   * @param systemUserId The user id
   * @param organizationId The organization ID
   * @return The System Users' Organization
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/systemUsers/{systemUserId}/organizations/{organizationId}")
  public Organization addSystemUserToOrganization(@Authorized User actor, 
      @PathParam("systemUserId") ObjectId systemUserId,
      @PathParam("organizationId") ObjectId organizationId) {
    Organization organization = checkOrganization(organizationId);
    User systemUser = resolve(UserStore.class).findById(systemUserId);
    NotFoundException.checkNotNull(systemUser);
    // Only users flagged as system users may be attached this way; regular members join through
    // invitations.
    BadRequestException.checkTrue(systemUser.isSystemUser(), "The user is not a system user.");
    
    // The organization is saved before a license is ensured, so ensureLicense sees the user as
    // already part of the organization.
    organization.addSystemUser(systemUserId);
    resolve(OrganizationStore.class).save(organization);
    resolve(LicenseManager.class).ensureLicense(organization, systemUser, actor);
    return organization;
  }

  /**
   * Gets the licenses of an organization and the features to which the organization has access
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @return The license infos for the signed licenses and the included features
   */
  @Secured(SYS_ADMIN) 
  @Get("/admin/organizations/{organizationId}/licenses")
  public List<LicenseInfo> getAdminLicenseInfo(@Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId) {
    Organization organization = checkOrganization(organizationId);
    return resolve(LicenseManager.class).getAggregatedLicenseInfo(organization.id);
  }

  /**
   * Gets all licenses that satisfy the submitted filter properties
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID (optional)
   * @param userId The user id (optional)
   * @param invitee The email address of the created user (optional)
   * @param generatedById The generated by id (optional)
   * @param used Boolean to check if a license was already used
   * @param type The filter to only show edition of this types 
   * @param packages The filter to only show editions with a package from the list
   * @param expirationDate The filter to only show editions that expire at the given date (optional)
   * @param offset The offset of the page
   * @param pagesize The page size of the page
   * @return The list of licenses that matched the filter parameters in the page
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/licenses")
  public List<License> getLicenses(@Authorized User actor,
      @QueryParam("organizationId") ObjectId organizationId,
      @QueryParam("userId") ObjectId userId,
      @QueryParam("invitee") String invitee,
      @QueryParam("generatedById") ObjectId generatedById,
      @QueryParam("used") Boolean used,
      @QueryParam("type") String type,
      @QueryParam("packages") List<String> packages,
      @QueryParam("expirationDate") LocalDateTime expirationDate,
      @QueryParam("offset") Long offset,
      @QueryParam("pagesize") Long pagesize) {

    LicenseManager licenseManager = resolve(LicenseManager.class);
    List<License> licenses = licenseManager.filterLicenses(organizationId, userId, invitee, generatedById, used, type, packages, expirationDate, offset, pagesize);
    
    // dereferencing
    Set<ObjectId> orgIds = new HashSet<>();
    Set<ObjectId> userIds = new HashSet<>();
    // The same id-collection pattern as in getLogs is used here, with one batched organization
    // lookup and one batched user lookup for the whole page.
    for (License l : licenses) {
      if (l.organizationId != null) {
        orgIds.add(l.organizationId);
      }
      if (l.userId != null) {
        userIds.add(l.userId);
      }
    }
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class)
      .findStubsByIds(orgIds));
    Map<ObjectId, User> users = resolve(UserStore.class).findStubMap(userIds);
    for (License l : licenses) {
      if (l.organizationId != null) {
        l.organization(orgs.get(l.organizationId));
      }
      if (l.userId != null) {
          l.user(users.get(l.userId));
      }
    }
    
    return licenses;
  }

  /**
   * Creates new license (as part of an organization)
   * @param actor The authorized user (service not available to normal user)
   * @param licenses The new license
   * @return The list of the created licenses
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/licenses")
  public List<License> createLicenses(@Authorized User actor, @Body NewLicenseRequest licenses) {
    BadRequestException.checkNotNull(licenses, "The body is missing.");
    Organization organization = checkOrganization(licenses.organizationId);
    LicenseProfile.LicenseConfig config = licenses.toLicenseConfig();
    LicenseManager licenseManager = resolve(LicenseManager.class);
    // The config is validated before any license is created, so an invalid request leaves nothing
    // behind.
    if (!licenseManager.isValidConfig(config)) {
      throw new BadRequestException("The license description is invalid.");
    }
    // At most one user can be chosen per created license. For example, number=3 with four userIds
    // is rejected. A null userIds list skips this check.
    if (licenses.userIds != null && licenses.userIds.size() > licenses.number) {
      throw new BadRequestException("You have selected more users than licenses are created.");
    }
    List<License> newLicenses = licenseManager.createLicenses(organization, config);
    // Assign licenses
    // check if the configuration forces us to assign it to all members
    if (config.assignOnActivation()) {
      licenseManager.assignToAllMembers(organization, config.toLicenseInfo(), actor);
    } else if (licenses.userIds != null && !licenses.userIds.isEmpty()) {
      for (ObjectId userId : licenses.userIds) {
        // Selected users who are not members are skipped silently instead of failing the request.
        // This means fewer licenses may be assigned than were requested.
        if (organization.hasMember(userId)) {
          licenseManager.assignLicense(organization, userId, config.toLicenseInfo(), actor);
        }
      }
    }
    // create log
    List<ObjectId> licenseIds = new LinkedList<>();
    for (License l : newLicenses) {
      licenseIds.add(l.id);
    }
    // The admin event records both the request and the resulting licenses.
    resolve(AdminEventStore.class).insert(LicenseCreatedEvent.create(organization, actor, licenses, newLicenses));
    return newLicenses;
  }

  /**
   * Gets information of the submitted license id
   * @param actor The authorized user (service not available to normal user)
   * @param licenseId The license id
   * @return The requested license
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/licenses/{licenseId}")
  public License getLicense(@Authorized User actor, @PathParam("licenseId") ObjectId licenseId) {
    BadRequestException.checkNotNull(licenseId, "URL path paramaters are missing.");
    License l = resolve(LicenseStore.class).findById(licenseId);
    NotFoundException.checkNotNull(l, "The license does not exist.");
    if (l.organizationId != null) {
      l.organization(resolve(OrganizationStore.class).findStubById(l.organizationId));
    }
    if (l.userId != null) {
      l.user(resolve(UserStore.class).findStubById(l.userId));
    }
    return l;
  }

  /**
   * Write service to update a single license. An assigned user or invitee
   * has to belong to the license's organization.
   * @param actor The authorized user (service not available to normal user)
   * @param licenseId The license id
   * @param licenseUpdate The update object
   * @return The updated License
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/licenses/{licenseId}")
  public License updateLicense(@Authorized User actor,
      @PathParam("licenseId") ObjectId licenseId,
      @Body PatchUpdate<License> licenseUpdate){
    BadRequestException.checkNotNull(licenseId, "URL path paramaters are missing.");
    License original = resolve(LicenseStore.class).findById(licenseId);
    NotFoundException.checkNotNull(original, "The license does not exist.");
    // check that the assigned user or invitee belongs to the organization
    Organization organization = checkOrganization(original.organizationId);
    // Membership is checked only for fields that are present in the patch. Clearing an assignment
    // by sending null is not checked here.
    if (licenseUpdate.updates.userId != null) {
      BadRequestException.checkTrue(
        organization.hasMember(licenseUpdate.updates.userId),
        "The assigned user is not part of the organization."
      );
    }
    if (licenseUpdate.updates.invitee != null) {
      BadRequestException.checkTrue(
        organization.hasInvitation(licenseUpdate.updates.invitee),
        "The assigned invitee is not part of the organization."
      );
    }
    // The organization id is passed along so the store can scope the update.
    Patch patch = resolve(LicenseStore.class).updateLicense(original, licenseUpdate, organization.id);
    License updatedLicense = (License) patch.getResult();
    // create log
    LicenseUpdatedEvent event = LicenseUpdatedEvent.create(actor, original, updatedLicense, patch.getUpdatedFields());
    resolve(AdminEventStore.class).insert(event);
    
    return updatedLicense;               
  }

  /**
   * Update many licenses at once. Assignments (userId or invitee)
   * are not allowed in batch updates.
   * @param actor The authorized user (service not available to normal user)
   * @param licenseBatchUpdate The license batch update
   * @return The updated licenses
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/batch/licenses")
  public List<License> batchUpdateLicenses(@Authorized User actor, @Body LicenseBatchUpdate licenseBatchUpdate) {
    BadRequestException.checkNotNull(licenseBatchUpdate, "The body is missing.");
    BadRequestException.checkNotNull(licenseBatchUpdate.references, "No references specified.");
    BadRequestException.checkNotNull(licenseBatchUpdate.data, "No update specified.");
    // Batch updates may not touch assignment fields, because per-license membership checks like
    // those in updateLicense are not done here.
    BadRequestException.checkTrue(
      !licenseBatchUpdate.data.contains("userId") && !licenseBatchUpdate.data.contains("invitee"),
      "You cannot do assignments in batch updates."
    );
    List<License> updated = new LinkedList<>();
    List<AdminEvent> events = new LinkedList<>();
    // References that do not match a stored license are skipped, with no error, and no event is
    // created for them.
    List<License> licenses = resolve(LicenseStore.class).findByIds(licenseBatchUpdate.references);
    for (License original : licenses) {
      Patch patch = resolve(LicenseStore.class).updateLicense(original, licenseBatchUpdate.data);
      License updatedLicense = (License) patch.getResult();
      updated.add(updatedLicense);
      events.add(LicenseUpdatedEvent.create(actor, original, updatedLicense, patch.getUpdatedFields()));
    }
    // One batch event wraps all per-license events. It is written even when no license matched,
    // and it has no organization because a batch may span several.
    resolve(AdminEventStore.class).insert(BatchUpdatedEvent.create(null, actor, events));
    return updated;
  }

  /**
   * Remove a license
   * @param actor The authorized user (service not available to normal user)
   * @param licenseId The license id
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/licenses/{licenseId}")
  public void deleteLicense(@Authorized User actor, @PathParam("licenseId") ObjectId licenseId) {
    BadRequestException.checkNotNull(licenseId, "The license ID is missing.");
    License l = resolve(LicenseStore.class).findById(licenseId);
    NotFoundException.checkNotNull(l, "The license does not exist.");

    resolve(LicenseStore.class).delete(l);

    // create log
    resolve(AdminEventStore.class).insert(LicenseDeletedEvent.create(actor, l));
  }
  
  /**
   * Remove many licenses at once
   * @param actor The authorized user (service not available to normal user)
   * @param licenseBatchUpdate The license batch update
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/batch/licenses")
  public void batchDeleteLicenses(@Authorized User actor, @Body LicenseBatchUpdate licenseBatchUpdate) {
    BadRequestException.checkNotNull(licenseBatchUpdate, "The body is missing.");
    BadRequestException.checkNotNull(licenseBatchUpdate.references, "No references specified.");
    
    List<AdminEvent> events = new LinkedList<>();
    List<License> licenses = resolve(LicenseStore.class).findByIds(licenseBatchUpdate.references);
    // Each deletion is done separately, so a failure partway leaves earlier licenses deleted and
    // no batch event written.
    for (License license : licenses) {
      resolve(LicenseStore.class).delete(license);
      events.add(LicenseDeletedEvent.create(actor, license));
    }
    resolve(AdminEventStore.class).insert(BatchDeletedEvent.create(null, actor, events));
  }

  /**
   * Creates a license generator for an organization.
   * @param actor The authorized user (service not available to normal user)
   * @param generatorConfig The generator configuration
   * @return The new created generator
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/generators")
  public LicenseGenerator createGenerator(@Authorized User actor, @Body LicenseProfile.GeneratorConfig generatorConfig) {
    BadRequestException.checkNotNull(generatorConfig, "The body is missing.");
    Organization organization = checkOrganization(generatorConfig.getOrganizationId());
    LicenseManager licenseManager = resolve(LicenseManager.class);
    if (!licenseManager.isValidConfig(generatorConfig)) {
      throw new BadRequestException("The license description is invalid.");
    }
    LicenseGenerator generator = licenseManager.createGenerator(organization, generatorConfig);
    // As with licenses, auto-assigning configs hand a license to every current member as soon as
    // the generator is created.
    if (generatorConfig.assignOnActivation()) {
      licenseManager.assignToAllMembers(organization, generatorConfig.toLicenseInfo(), actor);
    }
    // create log
    resolve(AdminEventStore.class).insert(LicenseGeneratorCreatedEvent.create(organization, actor, generatorConfig, generator));
    return generator;
  }

  /**
   * Gets all license generator entries that meet the submitted filter properties
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization id (optional)
   * @param type The filter to only show generators of this type
   * @param packages The filter to only show generators that contain packages of this list
   * @param expirationDate The filter to only show generators with this expiration date
   * @param autoAssign The filter to only show generators  that have the auto assignment flag
   * @param offset The offset of the page
   * @param pagesize The page size of the page
   * @return The List of generators that matched the filter criteria
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/generators")
  public List<LicenseGenerator> getGenerators(@Authorized User actor,
      @QueryParam("organizationId") ObjectId organizationId,
      @QueryParam("type") String type,
      @QueryParam("packages") List<String> packages,
      @QueryParam("expirationDate") LocalDateTime expirationDate,
      @QueryParam("autoAssign") Boolean autoAssign,
      @QueryParam("offset") Long offset,
      @QueryParam("pagesize") Long pagesize) {
    LicenseManager licenseManager = resolve(LicenseManager.class);
    List<LicenseGenerator> generators = licenseManager.filterGenerators(organizationId, type, packages, expirationDate, autoAssign, offset, pagesize);
    
    // dereferencing
    Set<ObjectId> orgIds = new HashSet<>();
    for (LicenseGenerator gen : generators) {
      if (gen.organizationId != null) {
        orgIds.add(gen.organizationId);
      }
    }
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class)
      .findStubsByIds(orgIds));
    for (LicenseGenerator gen : generators) {
      if (gen.organizationId != null) {
        gen.organization(orgs.get(gen.organizationId));
      }
    }
    
    return generators;
  }
  
  /**
   * Details page for a license generator
   * @param generatorId The generator ID
   * @return The license generator for the given ID
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/generators/{generatorId}")
  public LicenseGenerator getGenerator(@PathParam("generatorId") ObjectId generatorId) {
    NotFoundException.checkNotNull(generatorId);
    LicenseGenerator gen = resolve(LicenseGeneratorStore.class).findById(generatorId);
    NotFoundException.checkNotNull(gen);
    if (gen.organizationId != null) {
      gen.organization(resolve(OrganizationStore.class).findStubById(gen.organizationId));
    }
    return gen;
  }
  
  /**
   * Write service to update a generator instance (like changing the expiration date of a trial).
   * All licenses generated by this generator are updated afterwards.
   * @param actor The authorized user (service not available to normal user)
   * @param generatorId The generator id
   * @param genUpdate The update object
   * @return The generator
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/generators/{generatorId}")
  public LicenseGenerator updateGenerator(@Authorized User actor,
      @PathParam("generatorId") ObjectId generatorId,
      @Body PatchUpdate<LicenseGenerator> genUpdate) {
    NotFoundException.checkNotNull(generatorId);
    BadRequestException.checkNotNull(genUpdate, "The update is missing.");
    LicenseGenerator generator = resolve(LicenseGeneratorStore.class).findById(generatorId);
    NotFoundException.checkNotNull(generator);
    Patch patch = resolve(LicenseGeneratorStore.class).updateGeneratorLicense(generator, genUpdate);
    LicenseGenerator updatedLicense = (LicenseGenerator) patch.getResult();
    Set<String> fieldUpdates = patch.getUpdatedFields();
    
    // update all generated licenses
    resolve(LicenseManager.class).updateGeneratedLicenses(updatedLicense);
    // create log
    resolve(AdminEventStore.class).insert(LicenseGeneratorUpdatedEvent.create(actor, generator, updatedLicense, fieldUpdates));
    return generator;
  }
  
  /**
   * Delete a license generator. Deleting a generator will remove all licenses
   * that were generated by this generator. 
   * @param actor The authorized user (service not available to normal user)
   * @param generatorId The generator id
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/generators/{generatorId}")
  public void deleteGenerator(@Authorized User actor, @PathParam("generatorId") ObjectId generatorId) {
    NotFoundException.checkNotNull(generatorId);
    LicenseGenerator gen = resolve(LicenseGeneratorStore.class).findById(generatorId);
    NotFoundException.checkNotNull(gen);
    // The generator is removed before its licenses, so if the license cleanup fails, the generated
    // licenses remain without their generator.
    resolve(LicenseGeneratorStore.class).delete(gen);
    // delete all generated licenses
    resolve(LicenseManager.class).deleteGeneratedLicenses(gen);
    // create log
    resolve(AdminEventStore.class).insert(LicenseGeneratorDeletedEvent.create(actor, gen));
  }
  
  /**
   * Adds a package to all exising licenses of a single organization
   * @param organizationId The organization ID
   * @param packageType The package type
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/organizations/{organizationId}/packages/{package}")
  public void addPackageToAllLicenses(@PathParam("organizationId") ObjectId organizationId,
      @PathParam("package") String packageType) {
    // Both path values are checked explicitly before the organization lookup.
    BadRequestException.checkTrue(organizationId != null && packageType != null, "Parameters are missing.");
    Organization org = checkOrganization(organizationId);
    // Passing null as the second argument applies the package change to every license of the
    // organization rather than to a single one.
    resolve(LicenseManager.class).addPackage(org, null, packageType);
  }
  
  /**
   * Removes a package from all exising licenses of a single organization.
   * @param organizationId The organization ID
   * @param packageType The package type
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/organizations/{organizationId}/packages/{package}")
  public void removePackageFromAllLicenses(@PathParam("organizationId") ObjectId organizationId,
      @PathParam("package") String packageType) {
    BadRequestException.checkTrue(organizationId != null && packageType != null, "Parameters are missing.");
    Organization org = checkOrganization(organizationId);
    resolve(LicenseManager.class).removePackage(org, null, packageType);
  }

  /**
   * Gets all predefined editions.
   * @param actor The authorized user (service not available to normal user)
   * @return The List of the LicenseProfiles (the editions)
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/licenseProfiles")
  public List<LicenseProfile> getEditions(@Authorized User actor) {
    return resolve(LicenseManager.class).getLicenseProfiles();
  }
  
  /**
   * Activates an edition for an organization.
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   * @param profileId The ID of the LicenseProfile
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/organizations/{organizationId}/licenseProfiles/{profileId}")
  public void activateEdition(
      @Authorized User actor, 
      @PathParam("organizationId") ObjectId organizationId, 
      @PathParam("profileId") String profileId) {
    Organization organization = checkOrganization(organizationId);
    resolve(OrganizationController.class).activateEdition(actor, organization, profileId);
  }
  
  /**
   * This endpoint is open to any logged-in user, not only system admins, and the organization is
   * resolved from its key in the path.
   */
  @Secured
  @Post("/{organizationKey}/feedback")
  public void createFeedback(@Authorized User actor,
      @PathParam("organizationKey") Organization organization, 
      @Body Feedback feedback) {
    BadRequestException.checkNotNull(feedback, "The body should contain at least some feedback!");
    BadRequestException.checkNotNull(feedback.subject, "The feedback requires a subject.");
    BadRequestException.checkNotNull(feedback.message, "The feedback requires a message.");
    // The user, organization and timestamp are set on the server side, overwriting whatever the
    // client sent in those fields.
    feedback
      .userId(actor.id)
      .organizationId(organization.id)
      .created(LocalDateTime.now());
    resolve(FeedbackStore.class).insert(feedback);
    // The feedback is stored before the mail is sent, so a mail failure still leaves the feedback
    // saved but fails the request.
    resolve(MailService.class).sendFeedbackMail(organization, actor, feedback);
  }

  /**
   * Gets all the feedback that matches the submitted filter
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization id (optional)
   * @param userId The user id (optional)
   * @param subject The subject of the feedback
   * @param offset The offset of the page
   * @param pagesize The page size of the page
   * @param context The request context
   * @return The feedbacks that matched the filter
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/feedback")
  public List<Feedback> getFeedback(@Authorized User actor, 
      @QueryParam("organizationId") ObjectId organizationId, 
      @QueryParam("userId") ObjectId userId,
      @QueryParam("subject") String subject,
      @QueryParam("offset") @DefaultLong(0) Long offset, 
      @QueryParam("pagesize") @DefaultLong(10) Long pagesize,
      RequestContext context) {
    
    // The defaults of 0 and 10 make the intValue() calls safe from null. Larger values are
    // truncated to int.
    List<Feedback> feedback = resolve(FeedbackStore.class).findByFilter(subject, organizationId, userId, offset.intValue(), pagesize.intValue(), context);

    // dereferencing
    Set<ObjectId> orgIds = new HashSet<>();
    Set<ObjectId> userIds = new HashSet<>();
    for (Feedback f : feedback) {
      if (f.organizationId != null) {
        orgIds.add(f.organizationId);
      }
      if (f.userId != null) {
        userIds.add(f.userId);
      }
    }
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class).findStubsByIds(orgIds));
    Map<ObjectId, User> users = resolve(UserStore.class).findStubMap(userIds);
    for (Feedback f : feedback) {
      if (f.organizationId != null) {
        f.organization(orgs.get(f.organizationId));
      }
      if (f.userId != null) {
          f.user(users.get(f.userId));
      }
    }
    
    return feedback;
  }
  
  /**
   * Retrieves a feedback from the database and returns it with admin relevant
   * data.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param feedbackId a valid feedback ID
   * @return the posted feedback with applied details
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/feedback/{feedbackId}")
  public Feedback getFeedback(@Authorized User actor, @PathParam("feedbackId") ObjectId feedbackId) {
    BadRequestException.checkNotNull(feedbackId, "The ID is missing.");
    Feedback feedback = resolve(FeedbackStore.class).findById(feedbackId);
    NotFoundException.checkNotNull(feedback);
    
    // Both stubs are looked up even when the ids are null; the result depends on how the stores
    // handle a null id.
    feedback
      .organization(resolve(OrganizationStore.class).findStubById(feedback.organizationId))
      .user(resolve(UserStore.class).findStubById(feedback.userId));
    
    return feedback;
  }
  
  /**
   * Remove a user from an organization
   * @param actor The authorized user (service not available to normal user)
   * @param userId The user id
   * @param leave The LeaveRequest object
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/users/{userId}/leave")
  public void removeUserFromOrganization(@Authorized User actor, 
      @PathParam("userId") ObjectId userId, 
      @Body LeaveRequest leave) {
    BadRequestException.checkTrue(leave != null && leave.organizationId != null, "You have to provide an organization ID.");
    Organization organization = checkOrganization(leave.organizationId);
    
    // A user who is not a member gets a 404, even though the message mentions the organization.
    NotFoundException.checkTrue(organization.hasMember(userId), "The organization does not exist.");
    // The last member may never leave, so an organization always keeps at least one member.
    if (organization.memberIds.size() == 1) {
      throw new BadRequestException("The user is the last member and cannot leave the organization.");
    }
    // The sole admin must hand over admin rights first, so an organization with admins never loses
    // its last one.
    if (organization.adminIds != null && organization.adminIds.size() == 1 &&
        organization.hasAdmin(userId)) {
      throw new BadRequestException("The user is the last organization admin. " +
          "He / she has to grant administrator privileges to another user before " +
          "he / she can leave the organization.");
    }
    resolve(OrganizationController.class).removeUser(actor, organization, userId);
  }
  
  /**
   * Disable an organization.
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/organizations/{organizationId}/disable")
  public void disableOrganization(@Authorized User actor, @PathParam("organizationId") ObjectId organizationId) {
    // The organization is loaded first, so that an unknown id gives 404 and the event can record
    // its details.
    Organization organization = resolve(OrganizationStore.class).findById(organizationId);
    NotFoundException.checkNotNull(organization);
    
    // The event is written only after the flag update returns without throwing.
    resolve(OrganizationStore.class).updateSetDisabled(organizationId, true);
    // log if successful
    resolve(AdminEventStore.class).insert(OrganizationDisabledEvent.create(organization, actor));
  }
  
  /**
   * Enable a previously disabled organization.
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId The organization ID
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/organizations/{organizationId}/enable")
  public void enableOrganization(@Authorized User actor, @PathParam("organizationId") ObjectId organizationId) {
    Organization organization = resolve(OrganizationStore.class).findById(organizationId);
    NotFoundException.checkNotNull(organization);
    
    resolve(OrganizationStore.class).updateSetDisabled(organizationId, false);
    // log if successful
    resolve(AdminEventStore.class).insert(OrganizationEnabledEvent.create(organization, actor));
  }
  
  /**
   * Disable an user account that could be used by multiple organization.
   * @param actor The authorized user (service not available to normal user)
   * @param userId The user id
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/users/{userId}/disable")
  public void disableUser(@Authorized User actor, @PathParam("userId") ObjectId userId) {
    // An admin cannot change the disabled state of their own account; the same check guards
    // enabling.
    BadRequestException.checkTrue(!actor.id.equals(userId), "You cannot disable your own account.");
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user);
    // disable user
    resolve(UserStore.class).updateSetDisabled(userId, true);
    
    // log if successful
    resolve(AdminEventStore.class).insert(UserDisabledEvent.create(user, actor));
  }
  
  /**
   * Enable an user account that was previously disabled.
   * @param actor The authorized user (service not available to normal user)
   * @param userId The user id
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/users/{userId}/enable")
  public void enableUser(@Authorized User actor, @PathParam("userId") ObjectId userId) {
    BadRequestException.checkTrue(!actor.id.equals(userId), "You cannot disable your own account.");
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user);
    // enable user
    resolve(UserStore.class).updateSetDisabled(userId, false);
    
    // log if successful
    resolve(AdminEventStore.class).insert(UserEnabledEvent.create(user, actor));
  }
  
  /**
   * Retrieve a list of all features stored in the DB.
   * 
   * @return a list of all features in the DB
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/features")
  public List<Feature> getFeatures() {
    return resolve(FeatureStore.class).findAll();
  }
  
  @Secured(SYS_ADMIN)
  @Get("/admin/systemconfiguration")
  public AdminSystemConfiguration getSystemConfiguration(@Authorized User actor) {
    AdminSystemConfiguration config = new AdminSystemConfiguration();
    // Injected dependencies must be initialized before the fluent setters fill in the caller and
    // system accounts.
    config.init(dependencies);
    config
      .about(new About(actor))
      .systemAdmins(resolve(UserStore.class).findSystemAdmins())
      .systemUsers(resolve(UserStore.class).findSystemUsers());
    return config;
  }
  
  /**
   * Returns admin events from the DB based on filter criteria.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param category returned entries are filtered based on the event category
   * @param organizationId returned entries are filtered based on the organization
   * @param userId returned entries are filtered based on the user id
   * @param actorId returned entries are filtered based on the actor that did the action
   * @param after returned entries are filtered to show only entries created after the passed date 
   * @param before returned entries are filtered to show only entries created before the passed date
   * @param offset the result offset
   * @param pagesize limit on the size of the result
   * @param context the request context
   * @return admin events matching the filter criteria
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/events")
  public List<AdminEvent> getAdminEvents(@Authorized User actor, 
      @QueryParam("category") String category,
      @QueryParam("organizationId") ObjectId organizationId,
      @QueryParam("userId") ObjectId userId,
      @QueryParam("actorId") ObjectId actorId,
      @QueryParam("after") LocalDateTime after,
      @QueryParam("before") LocalDateTime before, 
      @QueryParam("offset") @DefaultLong(0) Long offset, 
      @QueryParam("pagesize") @DefaultLong(10) Long pagesize,
      RequestContext context) {
    List<AdminEvent> events = resolve(AdminEventStore.class).findByFilter(category, organizationId, userId, actorId, after, before, offset, pagesize, context);
    
    // add batch events to list of all events
    List<AdminEvent> allEvents = new LinkedList<>(events);
    for (AdminEvent event : events) {
      if (event instanceof AbstractBatchEvent && ((AbstractBatchEvent) event).events != null) {
        allEvents.addAll(((AbstractBatchEvent) event).events);
      }
    }
    
    // collect user ids
    Set<ObjectId> userIds = ModelUtil.collectIdsOfFields(allEvents, "userId", "actorId", "userIds");
    Map<ObjectId, User> users = resolve(UserStore.class).findStubMap(userIds);

    // collect organization ids
    Set<ObjectId> orgIds = ModelUtil.collectIdsOfFields(allEvents, "organizationId");
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class).findStubsByIds(orgIds));

    // render users and organizations of the events
    for (AdminEvent event : events) {
      event.render(orgs, users);
    }
    
    return events;
  }

  /**
   * Returns commercial purchase orders from the DB based on filter criteria.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId returned orders are filtered based on the organization
   * @param userId returned orders are filtered based on the user id that ordered the license
   * @param after returned orders are filtered to show only entries created after the passed date 
   * @param before returned orders are filtered to show only entries created before the passed date
   * @param completed returned results are only the ones where completed is true
   * @param rejected returned results are only the ones where rejected is true
   * @param offset the result offset
   * @param pagesize limit on the size of the result
   * @param context the request context
   * @return orders matching the filter criteria
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/purchase")
  public List<PurchaseOrder> getPurchaseOrders(@Authorized User actor,
      @QueryParam("organizationId") ObjectId organizationId, 
      @QueryParam("userId") ObjectId userId,
      @QueryParam("after") LocalDateTime after,
      @QueryParam("before") LocalDateTime before,
      @QueryParam("completed") Boolean completed,
      @QueryParam("rejected") Boolean rejected,
      @QueryParam("offset") Long offset, 
      @QueryParam("pagesize") Long pagesize,
      RequestContext context) {
    List<PurchaseOrder> orders = resolve(PurchaseOrderStore.class).findByFilter(organizationId, userId, after, before, completed, rejected, offset, pagesize, context);
    
    // collect user ids
    Set<ObjectId> userIds = ModelUtil.collectIdsOfFields(orders, "completedById", "orderedById");
    Map<ObjectId, User> users = resolve(UserStore.class).findStubMap(userIds);

    // collect organization ids
    Set<ObjectId> orgIds = ModelUtil.collectIdsOfFields(orders, "organizationId");
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class).findStubsByIds(orgIds));

    // render user and organization
    for (PurchaseOrder order : orders) {
      order.render(orgs, users);
    }
    
    return orders;
  }
  
  /**
   * Returns purchase order with the given id.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param purchaseId a valid purchase order ID
   * @return the purchase order with its orderer, organization and completer
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/purchase/{purchaseId}")
  public PurchaseOrder getPurchaseOrder(@Authorized User actor, @PathParam("purchaseId") ObjectId purchaseId) {
    BadRequestException.checkNotNull(purchaseId, "The ID is missing.");
    PurchaseOrder order = resolve(PurchaseOrderStore.class).findById(purchaseId);
    NotFoundException.checkNotNull(order);
    
    order
      .orderedBy(resolve(UserStore.class).findById(order.getOrderedById()))
      .organization(resolve(OrganizationStore.class).findStubById(order.getOrganizationId()));
    
    if (order.getCompletedById() != null) {
      order.completedBy(resolve(UserStore.class).findStubById(order.getCompletedById()));
    }
    
    return order;
  }
  
  /**
   * Marks the purchase order as completed. Marking an order as completed
   * removes the expiration date of all of the orders licenses.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param purchaseId identifier of order to complete
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/purchase/{purchaseId}/complete")
  public void completePurchaseOrder(@Authorized User actor, @PathParam("purchaseId") ObjectId purchaseId) {
    BadRequestException.checkNotNull(purchaseId, "The ID is missing.");
    PurchaseOrder order = resolve(PurchaseOrderStore.class).findById(purchaseId);
    NotFoundException.checkNotNull(order);
    // An order can be completed or rejected only once. Both paths set completed to true, so a
    // rejected order cannot later be completed.
    BadRequestException.checkTrue(order.getCompleted() == null, "The order was already completed.");
    Organization organization = checkOrganization(order.getOrganizationId());
    
    // remove the expiration date from all licenses if they are not academic or developer licenses
    if (!"academic".equals(order.getLicenseType()) &&
        !"developer".equals(order.getLicenseType())) {
      resolve(LicenseManager.class).removeExpirationDate(organization, order.getLicenseIds());
    }
    
    // The order is marked only after the license change, so a failure there leaves the order open
    // and the request can be retried.
    order.completed(true)
      .completedById(actor.id);
    resolve(PurchaseOrderStore.class).save(order);

    // log if successful
    resolve(AdminEventStore.class).insert(PurchaseOrderCompletedEvent.create(organization, actor, order));
  }
  
  /**
   * Marks the purchase order as rejected. Marking an order as rejected
   * marks the order as completed and deletes its licenses and license generators.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param purchaseId identifier of order to mark as rejected
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/purchase/{purchaseId}/reject")
  public void rejectPurchaseOrder(@Authorized User actor, @PathParam("purchaseId") ObjectId purchaseId) {
    BadRequestException.checkNotNull(purchaseId, "The ID is missing.");
    PurchaseOrder order = resolve(PurchaseOrderStore.class).findById(purchaseId);
    NotFoundException.checkNotNull(order);
    BadRequestException.checkTrue(order.completed == null, "The order was already completed.");
    Organization organization = checkOrganization(order.organizationId);
    
    LicenseManager licenseManager = resolve(LicenseManager.class);
    // delete all created licenses
    if (order.licenseIds != null) {
      licenseManager.deleteLicenses(organization, order.licenseIds);
    }
    
    // delete all created license generators
    if (order.generatorIds != null) {
      for (ObjectId generatorId : order.generatorIds) {
        licenseManager.deleteGenerator(generatorId);
      }
    }
    
    // A rejection also sets completed, which blocks any later complete or reject.
    order.completed(true)
      .completedById(actor.id)
      .rejected(true);
    resolve(PurchaseOrderStore.class).save(order);
    
    // log rejection
    resolve(AdminEventStore.class).insert(PurchaseOrderRejectedEvent.create(organization, actor, order));
  }
  
  /**
   * Returns registrations that can be filtered based on their
   * organization id or their users mail address.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param organizationId returned registrations are filtered based on the organization
   * @param mailAddress returned registrations are filtered based on the users mail address
   * @param after returned registrations are filtered to show only entries created after the passed date 
   * @param before returned registrations are filtered to show only entries created before the passed date
   * @param offset the result offset
   * @param pagesize limit on the size of the result
   * @param context the request context
   * @return registrations matching the filter criteria
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/registrations")
  public List<Registration> getRegistrations(@Authorized User actor,
      @QueryParam("organizationId") ObjectId organizationId,
      @QueryParam("emailAddress") String mailAddress,
      @QueryParam("after") LocalDateTime after,
      @QueryParam("before") LocalDateTime before,
      @QueryParam("offset") Long offset, 
      @QueryParam("pagesize") Long pagesize,
      RequestContext context) {
    List<Registration> registrations = resolve(RegistrationStore.class)
        .findByFilter(organizationId, mailAddress, after, before, offset, pagesize, context);
    Set<ObjectId> orgIds = ModelUtil.collectIdsOfFields(registrations, "organizationId");
    Map<ObjectId, Organization> orgs = CollectionUtil.listToMap(resolve(OrganizationStore.class).findStubsByIds(orgIds));

    for (Registration registration : registrations) {
      registration.render(orgs);
    }
    return registrations;
  }
  
  /**
   * Gets a single registration.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param registrationId a valid registration ID
   * @return the found registration or a NotFoundException if none
   *         was found for the given ID.
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/registrations/{registrationId}")
  public Registration getRegistration(@Authorized User actor, 
      @PathParam("registrationId") ObjectId registrationId) {
    Registration registration = resolve(RegistrationStore.class).findById(registrationId);
    NotFoundException.checkNotNull(registration);
    
    if (registration.getOrganizationId() != null) {
      // A registration that points to a deleted organization fails with 404 instead of being
      // returned without an organization.
      Organization organization = checkOrganization(registration.getOrganizationId());
      Map<ObjectId, Organization> orgs = new HashMap<>();
      orgs.put(organization.id, organization);
      registration.render(orgs);
    }
    
    return registration;
  }
  
  /**
   * Removes a single registration. If the registration contains
   * an organization id, the invitation to that organization is removed.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param registrationId a valid registration ID
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/registrations/{registrationId}")
  public void deleteRegistration(@Authorized User actor, 
      @PathParam("registrationId") ObjectId registrationId) {
    Registration registration = resolve(RegistrationStore.class).findById(registrationId);
    NotFoundException.checkNotNull(registration);
    
    // Invitation registrations are removed through the organization, so its invitation list stays
    // consistent. Only registrations without an organization are deleted directly.
    if (registration.getOrganizationId() != null) {
      Organization organization = checkOrganization(registration.getOrganizationId());
      resolve(OrganizationController.class).removeInvitation(actor, organization, registration.getUser().emailAddress);
    } else {
      // this seems to be a default registration, just remove it
      resolve(RegistrationStore.class).delete(registration);
    }
  }
  
  /**
   * Resend the invitation mail of this invitation.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param registrationId a valid registration ID
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/registrations/{registrationId}/resend")
  public void resendInvitation(@Authorized User actor, @PathParam("registrationId") ObjectId registrationId) {
    Registration registration = resolve(RegistrationStore.class).findById(registrationId);
    NotFoundException.checkNotNull(registration);
    
    // Organization invitations and plain sign-ups use different mails, and both reuse the existing
    // registration code.
    if (registration.getOrganizationId() != null) {
      Organization organization = checkOrganization(registration.getOrganizationId());
      resolve(MailService.class).resendInviteMailToNewUser(registration.getUser().emailAddress, organization, registration.getCode());
    } else {
      // this seems to be a default registration, just resend the mail
      resolve(MailService.class).sendRegistrationMail(registration.getUser().emailAddress, registration.getCode());
    }
  }
  
  /**
   * Creates a new release note.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param note the release note to create
   * @return the created release note
   */
  @Secured(SYS_ADMIN)
  @Post("/admin/releasenotes")
  public ReleaseNote createReleaseNote(@Authorized User actor, @Body ReleaseNote note) {
    BadRequestException.checkNotNull(note, "You need to provide a release note.");
    // The note must carry a date and a version before it is stored.
    BadRequestException.checkTrue(note.isValid(), "The release note is missing a date and/or a version");
    
    // The stored instance returned by the store replaces the request body in the response.
    note = resolve(ReleaseNotesStore.class).insert(note);
    return note;
  }
  
  /**
   * Retrieves a release note from the database by its id.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param noteId valid release note ID
   * @return the found release note
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/releasenotes/{noteId}")
  public ReleaseNote getReleaseNote(@Authorized User actor, @PathParam("noteId") ObjectId noteId) {
    ReleaseNote note = resolve(ReleaseNotesStore.class).findById(noteId);
    NotFoundException.checkNotNull(note, "The release note doesn't exist.");
    return note;
  }

  /**
   * Returns release notes from the DB based on filter criteria.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param version returned results are only the ones where the version attribute matches
   * @param after returned results are only the ones where the date attribute occurs after
   * @param before returned results are only the ones where the date attribute occurs before
   * @param offset filter value used for pagination
   * @param pagesize filter value used for pagination
   * @param context a request context to find the result size
   * @return the found release notes
   */
  @Secured(SYS_ADMIN)
  @Get("/admin/releasenotes")
  public List<ReleaseNote> getReleaseNotes(@Authorized User actor,
      @QueryParam("version") String version,
      @QueryParam("after") LocalDateTime after,
      @QueryParam("before") LocalDateTime before,
      @QueryParam("offset") Long offset,
      @QueryParam("pagesize") Long pagesize,
      RequestContext context) {
    
    return resolve(ReleaseNotesStore.class).findByFilter(version, after, before, offset, pagesize, context);
  }
  
  /**
   * Partially updates a release note.
   * 
   * @param actor The authorized user (service not available to normal user)
   * @param noteId a valid release note ID
   * @param patchUpdate an update object containing all fields that should be updated.
   *                    Unlisted fields will stay as they are in the DB, including nested
   *                    structures like 'changes' (if you update 'changes' here, all
   *                    existing changes will be deleted and only the new changes will
   *                    be stored in the DB).
   * @return the updated release note
   */
  @Secured(SYS_ADMIN)
  @Put("/admin/releasenotes/{noteId}")
  public ReleaseNote updateReleaseNote(@Authorized User actor,
      @PathParam("noteId") ObjectId noteId,
      @Body PatchUpdate<ReleaseNote> patchUpdate) {
    BadRequestException.checkNotNull(patchUpdate, "You need to provide an update.");
    ReleaseNote note = resolve(ReleaseNotesStore.class).findById(noteId);
    NotFoundException.checkNotNull(note, "The release note doesn't exist.");
    // create the patch
    Patch patch = resolve(ReleaseNotesStore.class).createPatch(note, patchUpdate);
    // An update with no effective changes skips the write and returns the unchanged note.
    if (!patch.isEmpty()) {
      note = resolve(ReleaseNotesStore.class).update(patch);
    }
    return note;
  }

  /**
   * Deletes a release note by its id.
   */
  @Secured(SYS_ADMIN)
  @Delete("/admin/releasenotes/{noteId}")
  public void deleteReleaseNote(@Authorized User actor, @PathParam("noteId") ObjectId noteId) {
    // No existence check is made here; whether an unknown id is an error depends on the store.
    resolve(ReleaseNotesStore.class).delete(noteId);
  }

  /**
   * Shared lookup helper. A null id gives 400, and an unknown id gives 404 with the id in the
   * message.
   */
  private Organization checkOrganization(ObjectId organizationId) {
    BadRequestException.checkNotNull(organizationId, "You need to provide an organization ID.");
    Organization organization = resolve(OrganizationStore.class).findById(organizationId);
    NotFoundException.checkNotNull(organization, "The organization " + organizationId + " does not exist.");
    return organization;
  }

}
