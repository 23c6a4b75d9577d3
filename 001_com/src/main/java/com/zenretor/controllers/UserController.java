/*
 * Runs the REST endpoints for the user account lifecycle: self-registration by mailed code,
 * activation into a new or invited organization, profile pictures, password, token, handover and
 * external-provider login, password reset, and profile reads and updates. Registration is a
 * sequence: createRegistration stores a Registration and mails its code, getRegistration and
 * uploadRegistrationPicture work on it by that code, and activateRegistration turns it into a user
 * and deletes it. External login and handover login are also two-step: one call stores a
 * short-lived record under a random reference, and a later call looks it up by that reference and
 * deletes it. All state lives in stores and services fetched per call, and every code, token and
 * reference comes from randomSecret.
 */
package com.zenretor.controllers;

import com.zenretor.Configuration;
import com.zenretor.business.RegistrationCountries;
import com.zenretor.business.Registrations;
import com.zenretor.controllers.model.About;
import com.zenretor.controllers.model.EmptyObject;
import com.zenretor.controllers.model.LeaveRequest;
import com.zenretor.controllers.model.LoginRequest;
import com.zenretor.controllers.model.LoginResponse;
import com.zenretor.controllers.model.PasswordResetConfirmation;
import com.zenretor.controllers.model.RegistrationRequest;
import com.zenretor.controllers.model.UserMailAddress;
import com.zenretor.db.FileSystem;
import com.zenretor.mail.MailService;
import com.zenretor.model.HandoverLogin;
import com.zenretor.model.Organization;
import com.zenretor.model.PasswordReset;
import com.zenretor.model.Preferences;
import com.zenretor.model.Registration;
import com.zenretor.model.ServiceLogin;
import com.zenretor.model.User;
import com.zenretor.model.admin.OrganizationCreatedEvent;
import com.zenretor.model.admin.UserRegisteredEvent;
import com.zenretor.model.license.License;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.license.LicenseProfileActivationException;
import com.zenretor.model.service.AuthenticationHandover;
import com.zenretor.model.service.AuthenticationProvider;
import com.zenretor.model.service.AuthenticationState;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.AdminEventStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.LicenseStore;
import com.zenretor.product.db.stores.ReleaseNotesStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.AuthenticationHandoverStore;
import com.zenretor.product.db.stores.identity.AuthenticationStateStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.RegistrationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.product.system.ReleaseNote;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.DefaultBoolean;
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
import com.zenretor.util.MailUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.util.UploadUtil;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.imgscalr.Scalr;
import org.joda.time.LocalDateTime;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators are fetched per call through resolve(...) or dependencies.get(...); both are used
 * here to look up stores, services and the Configuration.
 */
public class UserController extends AbstractController {
  
  /**
   * Used for registration codes; 36 characters from 62 letters and digits give about 214 bits of
   * randomness.
   */
  public static final int REGISTRATION_CODE_LENGTH = 36;
  /**
   * Shared length for login tokens, password reset codes, handover references and external-login
   * state, nonce and reference.
   */
  public static final int TOKEN_LENGTH = 36;
  /**
   * Width and height in pixels of the square avatar that storePicture produces.
   */
  private static final int IMAGE_SIDE_LENGTH = 168;
  /**
   * Classpath resource path, read by getUnknownUserStream.
   */
  private static final String UNKNOWN_USER_IMAGE = "icons/unknown_user.png";
  
  private static final Logger log = LoggerFactory.getLogger(UserController.class);

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /** Random alphanumeric string from a cryptographically strong source, used for codes and tokens. */
  private static String randomSecret(int length) {
    // With start and end both 0 the library picks its default character range, and the two true
    // flags limit the result to letters and digits, drawn from the shared SecureRandom.
    return RandomStringUtils.random(length, 0, 0, true, true, null, SECURE_RANDOM);
  }
  
  /**
   * Checks run in a fixed order and all come before any write, so a rejected request leaves no
   * registration behind: registration enabled, address present and valid, no user with that
   * address, public edition, organization capacity, then free licenses. A repeated request for an
   * address that already has a registration reuses its code and its stored names, so the mail is
   * resent with the old code and the new first and last names are ignored.
   */
  @Post("/registrations")
  public EmptyObject createRegistration(@Body RegistrationRequest newRegistration) {
    Configuration configuration = resolve(Configuration.class);
    if (!configuration.getOnpremiseConfig().isRegistrationEnabled()) {
      throw new ForbiddenException("Registration is not enabled.");
    }
      
    // Checked before isValidInternetAddress so the validator never receives null.
    if (newRegistration.emailAddress == null) {
      throw new BadRequestException("emailAddress is mandatory");
    }
    String mailAddress = newRegistration.emailAddress;
    if (!MailUtil.isValidInternetAddress(mailAddress)) {
      throw new BadRequestException("Invalid email address: " + mailAddress);
    }
    if (resolve(UserStore.class).findByMailAddressIgnoreCase(mailAddress) != null) {
      throw new BadRequestException("User with email already exists");
    }
    
    // Check licence profile
    if (newRegistration.edition != null) {
      // A null edition skips this check and is stored as null on the new registration.
      LicenseManager licenseManager = resolve(LicenseManager.class);
      if (!licenseManager.isPublicLicenseProfile(newRegistration.edition)) {
        throw new BadRequestException("The edition "+newRegistration.edition+" is not available.");
      }
    }
    
    if (resolve(OrganizationStore.class).hasMaximumOrganizations()) {
      Long maxOrganizations = configuration.getOnpremiseConfig().getAvailableOrganizations(); 
      throw new ForbiddenException("The registration cannot be started. "
          + "The maximum number of"+maxOrganizations+" organizations has been reached.");
    }

    // Checked before the registration is stored; activateRegistration assigns the actual licenses
    // later.
    if (!resolve(LicenseManager.class).hasUnusedLicenses(null)) {
      throw new ForbiddenException("The registration cannot be started. There are no unused user licenses.");
    }

    // Found registrations skip the insert below, so the first request's data stays in place.
    Registration registration = resolve(RegistrationStore.class).findByMailAddress(mailAddress);
    String code = null;
    if (registration!=null) {
      // an existing registration keeps its code, which is sent again
      code = registration.getCode();

    } else {
      code = randomSecret(REGISTRATION_CODE_LENGTH);
      registration = new Registration()
        .created(LocalDateTime.now())
        .code(code)
        .edition(newRegistration.edition)
        .user(new User()
          .firstName(newRegistration.firstName)
          .lastName(newRegistration.lastName)
          .emailAddress(newRegistration.emailAddress)
          .phone(newRegistration.phone)
          .country(RegistrationCountries.getCleanCountryCode(newRegistration.country))
        );
      resolve(RegistrationStore.class).insert(registration);
    }

    // Sent on both branches, so asking again re-delivers a working code.
    resolve(MailService.class).sendRegistrationMail(mailAddress, code);
    return EmptyObject.INSTANCE;
  }

  /**
   * Lets a client read a pending registration by its code; a set organizationId marks an
   * invitation, and then the organization itself is attached for the response.
   */
  @Get("/registrations/{code}")
  public Registration getRegistration(@PathParam("code") String code) {
    if (!resolve(Configuration.class).getOnpremiseConfig().isRegistrationEnabled()) {
      throw new ForbiddenException("Registration is not enabled.");
    }

    Registration registration = resolve(RegistrationStore.class).findByCode(code);
    NotFoundException.checkNotNull(registration);
    if (registration.getOrganizationId()!=null) {
      registration.organization(resolve(OrganizationStore.class).findById(registration.getOrganizationId()));
    }
    return registration;
  }

  @Post("/registrations/{code}/picture")
  public EmptyObject uploadRegistrationPicture(@PathParam("code") String code, RequestContext requestContext) {
    // No registration-enabled check here; only a known code is required.
    Registration registration = resolve(RegistrationStore.class).findByCode(code);
    if (registration==null)  {
      throw new BadRequestException("No registration for code "+code);
    }
    
    // 52428800 bytes is 50 MiB (50 × 1024 × 1024); exactly one multipart part, the picture, is
    // accepted.
    final List<FileItem> items = UploadUtil.createFileItems(requestContext, 52428800L);
    if (items.size()!=1) {
      throw new BadRequestException("Invalid request");
    }
    
    Map<String,Object> fields = new HashMap<>();
    // The stored file carries the registration id under key "pr"; activateRegistration later adds
    // "pu" and "oz" to the same file.
    fields.put("pr", registration.getId());
    GridFSInputFile file = uploadPicture(requestContext.getTmpFileDir(), items.get(0), fields);
    
    // Links the new picture to the registration, which is how activation and
    // getRegistrationPicture find it.
    resolve(RegistrationStore.class).setPictureId(code, (ObjectId)file.getId());

    return EmptyObject.INSTANCE;
  }
  
  @Post("/registrations/{code}/pictureiframe")
  @ResponseContentType("text/html")
  public String uploadRegistrationPictureIFrame(@PathParam("code") String code, RequestContext requestContext) {
    // Same upload, but the empty result is serialized to a JSON string and returned with content
    // type text/html.
    return resolve(JsonStreamMapper.class)
        .writeToString(uploadRegistrationPicture(code, requestContext));
  }

  @Deprecated
  @Post("/{organizationKey}/users/{userId}/picture")
  public EmptyObject uploadUserPictureOld(@PathParam("userId") ObjectId userId, RequestContext requestContext) {
    // The organization key in the path is not read; the call goes straight to the unscoped upload.
    return uploadUserPicture(userId, requestContext);
  }

  @Deprecated
  @Post("/{organizationKey}/users/{userId}/pictureiframe")
  @ResponseContentType("text/html")
  public String uploadUserPictureOldIFrame(@PathParam("userId") ObjectId userId, RequestContext requestContext) {
    return resolve(JsonStreamMapper.class)
        .writeToString(uploadUserPictureOld(userId, requestContext));
  }

  @Post("/users/{userId}/picture")
  public EmptyObject uploadUserPicture(@PathParam("userId") ObjectId userId, RequestContext requestContext) {
    // Runtime exceptions such as BadRequestException pass through unchanged; checked ones, e.g. an
    // IOException while reading the token part, are wrapped in a RuntimeException.
    try{
      final List<FileItem> items = UploadUtil.createFileItems(requestContext, 52428800L);
      // Part order matters: the first part must be the field "Authorization" holding the login
      // token as UTF-8 text, the second the image.
      if (items.size()!=2) {
        throw new BadRequestException("Invalid request: Expected 2 parts. The first called 'Authorization' containing the authentication token.  And the second containing the file to be added as a document.");
      }

      final FileItem fileItem = items.get(0);
      if (!"Authorization".equals(fileItem.getFieldName())) {
        throw new BadRequestException("expected 'Authorization' as the first field name");
      }
      InputStream tokenStream = fileItem.getInputStream();
      String token = CharStreams.toString(new InputStreamReader(tokenStream, StandardCharsets.UTF_8));
      // Authentication happens here from the form field, since the endpoint carries no @Secured
      // annotation.
      User actor = requestContext.authenticateUser(token);

      // A valid token for another user is still rejected, so a user can only replace their own
      // picture.
      if (!actor.id.equals(userId)) {
        throw new BadRequestException("Users can only update their own picture");
      }

      // old file is deleted after the new one is stored
      final FileSystem fileSystem = dependencies.get(FileSystem.class);
      // Captured before the upload so it refers to the previous picture and not the one about to
      // be stored.
      GridFSDBFile oldFile = fileSystem.findPictureByUserId(userId);

      Map<String,Object> fields = new HashMap<>();
      fields.put("pu", userId);
      // If storing fails, an exception leaves this method before the delete below, so the previous
      // picture remains.
      uploadPicture(requestContext.getTmpFileDir(), items.get(1), fields);

      if (oldFile!=null) {
        fileSystem.deleteFile((ObjectId) oldFile.getId());
      }
      
      return EmptyObject.INSTANCE;

    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Post("/users/{userId}/pictureiframe")
  @ResponseContentType("text/html")
  public String uploadUserPictureIFrame(@PathParam("userId") ObjectId userId, RequestContext requestContext) {
    return resolve(JsonStreamMapper.class)
        .writeToString(uploadUserPicture(userId, requestContext));
  }

  /**
   * Writes the uploaded part to a file in the request's temporary directory, then hands it to
   * storePicture. Any failure, including a BadRequestException from storePicture, surfaces as a
   * BadRequestException with a generic message and the cause attached.
   */
  protected GridFSInputFile uploadPicture(File tmpFileDir, FileItem fileItem, Map<String, Object> fields)  {
    try {
      // The 32-character random prefix keeps two uploads with the same client file name apart;
      // baseFileName keeps the file inside tmpFileDir. A null client name becomes the suffix
      // "null".
      File originalFile = new File(tmpFileDir, RandomStringUtils.randomAlphanumeric(32)+"-"+baseFileName(fileItem.getName()));
      fileItem.write(originalFile);

      return storePicture(originalFile, fields);


    } catch (Exception e) {
      throw new BadRequestException("Could not store user image.", e);
    }
  }

  /** Strips any directory part (with '/' or '\' separators) that a client sent along with the file name. */
  private static String baseFileName(String name) {
    if (name == null) {
      return null;
    }
    int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return name.substring(index + 1);
  }

  /**
   * Turns any image ImageIO can read into a 168 × 168 PNG: the shorter side is scaled to 168, the
   * longer side is cropped evenly on both ends, and the PNG is saved with the caller's metadata
   * fields. Example: a 400 × 300 image is not taller than wide, so it fits to height and becomes
   * 224 × 168; x = (224 − 168) / 2 = 28, and the crop keeps columns 28 to 195.
   */
  public GridFSInputFile storePicture(File originalFile, Map<String, Object> fields) throws IOException {
    GridFSInputFile file = null;
    
    BufferedImage original = ImageIO.read(originalFile);
    // ImageIO.read returns null when no installed reader recognizes the format.
    if (original==null) {
      throw new BadRequestException("The uploaded image is no supported image file.");
    }
    int height = original.getHeight();
    int width = original.getWidth();
    
    // Portraits fit to width and all others fit to height, so in both cases the shorter side ends
    // at 168 and the crop below never runs past the image.
    BufferedImage avatar = Scalr.resize(original, (height>width ? Scalr.Mode.FIT_TO_WIDTH : Scalr.Mode.FIT_TO_HEIGHT), IMAGE_SIDE_LENGTH);
    int x = 0;
    int y = 0;

    // Only one offset is non-zero; a square image gets x = y = 0.
    if (avatar.getHeight() > avatar.getWidth()) {
      y = (avatar.getHeight() - avatar.getWidth()) / 2;
    } else {
      x = (avatar.getWidth() - avatar.getHeight()) / 2;
    }

    avatar = Scalr.crop(avatar, x, y, IMAGE_SIDE_LENGTH, IMAGE_SIDE_LENGTH);
    
    // Encoded in memory, so the temporary file is not needed for the save.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ImageIO.write(avatar, "png", os);
    InputStream is = new ByteArrayInputStream(os.toByteArray());
    
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    file = fileSystem.saveFile(is, "image/png", fields);
    
    return file;
  }

  @Get("/registrations/{code}/picture")
  public FileStream getRegistrationPicture(@PathParam("code") String registrationCode) {
    // Access needs only the registration code; a registration without a picture ends in "File does
    // not exist".
    Registration registration = resolve(RegistrationStore.class).findByCode(registrationCode);
    NotFoundException.checkNotNull(registration);
    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile gridFsFile = fileSystem.findById(registration.getPictureId());

    NotFoundException.checkNotNull(gridFsFile, "File does not exist");
    return new FileStream(gridFsFile);
  }

  /**
   * Turns a pending registration into an account and returns a login response with a fresh token.
   * A registration without organizationId creates a new organization with the user as its only
   * admin and member and activates the edition's licenses. One with organizationId redeems an
   * invitation into that organization using reserved licenses. The registration is deleted only at
   * the end, so a failure earlier leaves the code usable for another try.
   */
  @Post("/registrations/{code}/activate")
  public LoginResponse activateRegistration(@PathParam("code") String code, @Body RegistrationRequest activationRequest) {
    Configuration configuration = dependencies.get(Configuration.class);

    if (!configuration.getOnpremiseConfig().isRegistrationEnabled()) {
      throw new ForbiddenException("Registration is not enabled.");
    }

    Registration registration = resolve(RegistrationStore.class).findByCode(code);
    if (registration==null) {
      throw new BadRequestException("Invalid activation code");
    }

    // A new organization's id is made up front so the user can list it in organizationIds before
    // the organization is inserted.
    ObjectId organizationId = (registration.getOrganizationId()!=null ? registration.getOrganizationId() : new ObjectId());
    String token = randomSecret(TOKEN_LENGTH);

    // Capacity matters only when a new organization will be created; invitations join an existing
    // one.
    if (registration.getOrganizationId()==null && resolve(OrganizationStore.class).hasMaximumOrganizations()) {
      Long maxOrganizations = configuration.getOnpremiseConfig().getAvailableOrganizations(); 
      throw new ForbiddenException("The organization cannot be created. "
          + "The maximum number of"+maxOrganizations+" organizations has been reached.");
    }
    
    String timeZone = getTimeZoneString(activationRequest);
    
    // The color is taken only when no picture was uploaded; the password is hashed with bcrypt and
    // a fresh salt, and language, newsletter and time zone become preferences.
    User user = new User()
      .emailAddress(registration.getUser().emailAddress)
      .color(registration.getPictureId()==null ? activationRequest.color : null)
      .token(token)
      .created(Time.now())
      .firstName(activationRequest.firstName)
      .lastName(activationRequest.lastName)
      .phone(activationRequest.phone)
      .country(RegistrationCountries.getCleanCountryCode(activationRequest.country))
      .passwordHash(BCrypt.hashpw(activationRequest.password, BCrypt.gensalt()))
      .organizationIds(ImmutableList.of(organizationId))
      .setPreference("language", activationRequest.language)
      .setPreference("newsletter", activationRequest.newsletter)
      .setPreference("timeZone", timeZone)
      ;
    // Stored before licensing; the failure paths below delete this user again.
    resolve(UserStore.class).insert(user);

    LicenseManager licenseManager = resolve(LicenseManager.class);
    Organization organization;
    List<Organization> organizations;
    if (registration.getOrganizationId()==null) {
      // This creates a new organization
      Registrations registrations = resolve(Registrations.class);
      organization = new Organization()
        .name(activationRequest.organizationName);
      // The returned organization replaces the local one; it gets the full name "first last" as
      // its second argument.
      organization = registrations.checkOrganizationNameAndKey(
        organization,
        activationRequest.firstName+" "+activationRequest.lastName
      );
      // The new organization uses the id picked above, and the activating user is its creator,
      // only admin and only member.
      organization
        .id(organizationId)
        .created(Time.now())
        .createdBy(user.id)
        .adminIds(Lists.newArrayList(user.id))
        .memberIds(Lists.newArrayList(user.id))
        .timeZone(timeZone);

      resolve(OrganizationStore.class).insert(organization);

      // Set after the insert, on the instance that goes into the response list.
      organization.admin(true);
      organizations = ImmutableList.of(organization);

      // Create user licenses
      
      try {
        // On failure everything is undone in reverse order: licenses released, organization
        // deleted, user deleted, then the exception is escalated.
        licenseManager.activateLicenseProfile(registration.getEdition(), organization, user);
        
      } catch (LicenseProfileActivationException e) {
        // Roll back the organization and the user
        log.error("Cannot register user: "+user.emailAddress, e);
        licenseManager.releaseAllLicenses(organization);
        resolve(OrganizationStore.class).delete(organization);
        resolve(UserStore.class).delete(user.getId());
        throw e.escalate();
      }
      
      // Even after the profile activated, the user must still get a license; if not, the same
      // rollback runs.
      if (!licenseManager.ensureLicense(organization, user, user)) {
        // Roll back the organization and the user
        log.error("Cannot register user: "+user.emailAddress);
        licenseManager.releaseAllLicenses(organization);
        resolve(OrganizationStore.class).delete(organization);
        resolve(UserStore.class).delete(user.getId());
        throw new ForbiddenException("The organization cannot be created. There are no unused user licenses.");
      }

      // The newsletter flag counts as true only for Boolean.TRUE, so null means false.
      registrations.createLead(organization, user, Boolean.TRUE.equals(activationRequest.newsletter), activationRequest.industry, configuration);
      
      OrganizationCreatedEvent adminEvent = OrganizationCreatedEvent.create(organization, user);
      resolve(AdminEventStore.class).insert(adminEvent); 

      // On-premise mode adds every system user to the new organization, saves it, and gives them
      // licenses.
      if (configuration.isModeOnPremise()) {
        // Add all system users to the organization
        List<User> systemUsers = resolve(UserStore.class).findSystemUsers();
        organization.addAllSystemUsers(systemUsers, configuration);
        resolve(OrganizationStore.class).save(organization);
        
        licenseManager.ensureSystemUserLicenses(organization, systemUsers, user);
      }

    } else {
      // This redeems an organization invitation to a new user
      organization = resolve(OrganizationStore.class).findById(organizationId);
      
      if(!licenseManager.assignReservedLicenses(organization, user, user)) {
        resolve(UserStore.class).delete(user.getId());
        throw new ForbiddenException("The user cannot be invited. There is no valid license.");
      }
      
      // The invitation entry is removed by mail address before the user becomes a member.
      resolve(OrganizationStore.class).updateRemoveInvitation(organizationId, user.emailAddress);
      resolve(OrganizationStore.class).updateAddMember(organizationId, user.id);
      organizations = resolve(OrganizationStore.class).findOrganizationsResolveAdmin(user);
    }
    
    // The picture uploaded during registration gets the same "pu" key that uploadUserPicture sets,
    // plus "oz" with the organization id.
    if (registration.getPictureId()!=null) {
      FileSystem fileSystem = dependencies.get(FileSystem.class);
      GridFSDBFile pictureFile = fileSystem.findById(registration.getPictureId());
      pictureFile.put("pu", user.id);
      pictureFile.put("oz", organizationId);
      pictureFile.save();
    }

    // Deleted last, so a successful activation consumes the code and a failed one leaves it in
    // place.
    resolve(RegistrationStore.class).delete(registration);
    
    resolve(AdminEventStore.class).insert(UserRegisteredEvent.create(organization, user, user));
    return new LoginResponse()
        .token(token)
        .user(user)
        .organizations(organizations);
  }

  /**
   * A null time zone becomes "Europe/Berlin"; any other value, including an empty string, is kept
   * as given.
   */
  private String getTimeZoneString(RegistrationRequest activationRequest) {
    String timeZone = activationRequest.timeZone;
    if (timeZone==null) {
      timeZone = "Europe/Berlin";
    }
    return timeZone;
  }

  public FileStream getUnknownUserStream() {
    // Read from the classpath; a missing resource is logged and answered with NotFoundException.
    InputStream image = UserController.class.getClassLoader().getResourceAsStream(UNKNOWN_USER_IMAGE);
    if (image == null) {
      log.error("Unknown user image cannot be loaded: " + UNKNOWN_USER_IMAGE);
      throw new NotFoundException();
    }
    return new FileStream(image, "image/png", "unknown_user.png");
  }


  /**
   * The organization to leave comes from the body's organizationId; the organization in the path
   * is not read. Example: members [a, b] and admins [a]; a leaving is refused as the last admin, b
   * leaving is allowed. A null adminIds skips the last-admin rule.
   */
  @Secured
  @Post("/{organizationKey}/users/{userId}/leave")
  public void leaveOrganization(@Authorized User actor,
                                @PathParam("organizationKey") Organization organization,
                                @PathParam("userId") ObjectId userId,
                                @Body LeaveRequest leave) {

    if(!actor.id.equals(userId)) {
      throw new ForbiddenException("A user can only request a leave for himself.");
    }

    BadRequestException.checkTrue(leave!=null && leave.organizationId!=null, "The body is missing!");
    Organization targetOrganization = resolve(OrganizationStore.class).findById(leave.organizationId);
    // A missing organization and one the user is not a member of give the same not-found answer.
    NotFoundException.checkTrue(targetOrganization!=null && targetOrganization.hasMember(userId),
        "The organization does not exist.");

    if(targetOrganization.memberIds.size() == 1) {
      throw new BadRequestException("You are the last member and cannot leave the organization.");
    }

    if (targetOrganization.adminIds != null && targetOrganization.adminIds.size() == 1  && targetOrganization.hasAdmin(userId)) {
      throw new BadRequestException("You are the last organization admin. You have to grant administrator privileges to another user before you can leave the organization.");
    }

    // The actual removal is done by OrganizationController once all checks have passed.
    resolve(OrganizationController.class).removeUser(actor, targetOrganization, userId);
  }


  /**
   * License checks are off here; requests for users outside the organization, and for users
   * without a picture, both get the placeholder image and not an error.
   */
  @Secured(checkLicense = false)
  @Get("/{organizationKey}/users/{userId}/picture")
  public FileStream getUserPicture(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("userId") ObjectId userId) {
    if (!organization.hasMember(userId)) {
      return getUnknownUserStream();
    }

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile gridFsFile = fileSystem.findPictureByUserId(userId);
    if (gridFsFile == null) {
      return getUnknownUserStream();
    }

    return new FileStream(gridFsFile);
  }

  @Secured
  @Get("/{organizationKey}/users/{userId}")
  public User getUserInOrganization(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("userId") ObjectId userId) {
    // A missing user and one outside the organization both lead to the same not-found answer.
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkTrue(user != null && organization.hasMember(user.getId()),
        "The user isn't part of this organization.");

    LicenseStore licenseStore = resolve(LicenseStore.class);
    // Licenses are loaded only when the actor is an organization admin; otherwise render gets
    // null.
    boolean updateLicenses = (organization != null && organization.hasAdmin(actor.id));
    List<License> licenses = (updateLicenses) ? licenseStore.findLicensesForUser(organization.id, user.id, false) : null;

    user.render(organization, actor, licenses);
    return user;
  }


  /**
   * The actor's own record comes back as stored; another user is shown only if both share an
   * organization, and is rendered for the first shared one found, else not found.
   */
  @Deprecated
  @Secured
  @Get("/users/{userId}")
  public User getUser(@Authorized User actor, @PathParam("userId") ObjectId userId) {
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user);
    if (!actor.id.equals(userId)) {
      Organization shared = null;
      for (Organization candidate : resolve(OrganizationStore.class).findOrganizationsResolveAdmin(actor)) {
        if (candidate.hasMember(userId)) {
          shared = candidate;
          break;
        }
      }
      NotFoundException.checkNotNull(shared);
      user.render(shared, actor, null);
    }
    return user;
  }

  /**
   * Two modes: a known token logs in again with that same token, while an address and password
   * pair checks the bcrypt hash and stores a new token. The organization picked afterwards only
   * decides whether the login is allowed; the response still lists every organization of the user.
   */
  @Post("/users/login")
  public Object login(RequestContext requestContext, @Body LoginRequest loginRequest) {
    User user = null;
    String token = null;
    if (loginRequest.token!=null) {
      token = loginRequest.token;
      user = resolve(UserStore.class).findByToken(loginRequest.token);
      if (user==null) {
        throw new UnauthorizedException();
      }
      if (user.isDisabled()) {
        throw new UnauthorizedException("Your account has been disabled.");
      }

    } else {
      // Empty strings are rejected like nulls.
      if (loginRequest.emailAddress==null || "".equals(loginRequest.emailAddress)
          || loginRequest.password==null  || "".equals(loginRequest.password)) {
        throw new BadRequestException("emailAddress and password are mandatory");
      }
      user = resolve(UserStore.class).findByMailAddressIgnoreCase(loginRequest.emailAddress);
      // An unknown address, a user without a password hash and a wrong password all give the same
      // plain 401.
      if ( user == null
        || user.passwordHash == null
        || !BCrypt.checkpw(loginRequest.password, user.passwordHash)
      ) {
        throw new UnauthorizedException();
      }
      if (user.isDisabled()) {
        throw new UnauthorizedException("Your account has been disabled.");
      }

      // Stored by the user's own address, not the one typed in, which can differ in case.
      token = randomSecret(TOKEN_LENGTH);
      resolve(UserStore.class).findAndSetToken(user.emailAddress, token);
    }

    List<Organization> organizations = resolve(OrganizationStore.class).findOrganizationsResolveAdmin(user);

    Organization organization = getPreferredOrganization(organizations, loginRequest.organizationKey);

    // System users may log in with no enabled organization; everyone else needs at least one.
    if (organization==null && !user.isSystemUser()) {
      throw new UnauthorizedException("You are not a member of any active organisation.");
    }
    
    return new LoginResponse()
        .token(token)
        .user(user)
        .organizations(organizations);
  }

  /**
   * Group 1 is the organization key (lazy, possibly empty), group 2 the entity type, group 4 an
   * optional word-character id and group 5 any rest. Examples: "/acme/task/5f3a" gives "acme",
   * "task", "5f3a"; "/case" gives "", "case" and a null group 4.
   */
  private static final Pattern SINGLE_ENTITY_PATTERN = Pattern.compile("/?(.*?)/(process|task|case)($|/(\\w+)(/.*)?)");
  /**
   * Any path below "/login/" counts as a login page.
   */
  private static final Pattern LOGIN_PATTERN = Pattern.compile("/login/.*");

  /**
   * Maps a redirect path to one that exists in the organization: an entity path is kept when its
   * id parses as an ObjectId and exists in org, and otherwise falls back to its list page.
   * Example: "/acme/process/abc" fails to parse, so the result is "/acme/processes". Login pages
   * map to "/", a null path to "/", and every other path is kept.
   */
  public String cleanPath(Organization org, String path) {
    if (path == null) {
      return "/";
    }
    
    Matcher m = SINGLE_ENTITY_PATTERN.matcher(path);
    if (m.matches()) {
      String orgKey = m.group(1);
      ObjectId id = null;
      // groupCount() is 5 for this pattern whether or not it matched, so only the group 4 test
      // decides.
      if (m.groupCount() >= 5 && StringUtil.isNotNullOrWhitespace(m.group(4))) {
        try {
          id = new ObjectId(m.group(4));
        } catch (IllegalArgumentException e) {
          log.error("Couldn't parse entity ID: " + m.group(4), e);
        }
      }
      switch (m.group(2)) {
        case "process":
          // Existence is checked against the org argument; the key from the path is only used to
          // rebuild the fallback path.
          if (id != null && resolve(EditorWorkflowStore.class).existsInOrganization(org.getId(), id)) {
            return path;
          }
          return (orgKey.isEmpty() ? "/processes" : "/" + orgKey + "/processes");
        case "task":
          if (id != null && resolve(TaskStore.class).existsInOrganization(org.getId(), id)) {
            return path;
          }
          return (orgKey.isEmpty() ? "/tasks" : "/" + orgKey + "/tasks");
        case "case":
          if (id != null && resolve(CaseStore.class).existsInOrganization(org.getId(), id)) {
            return path;
          }
          return (orgKey.isEmpty() ? "/cases" : "/" + orgKey + "/cases");
      }
    }
    m = LOGIN_PATTERN.matcher(path);
    if (m.matches()) {
      return "/";
    }
    return path;
  }

  /**
   * Returns the enabled organization whose key matches, or else the first enabled one; null when
   * the list is empty or all are disabled. Example: [A disabled with key "x", B with "y", C with
   * "z"]: key "z" gives C, key "x" gives B because A is skipped, a null key gives B.
   */
  private Organization getPreferredOrganization(List<Organization> organizations, String key) {
    if (organizations==null || organizations.isEmpty()) {
      return null;
    }
    Organization first = null;
    for (Organization organization: organizations) {
      if (!organization.isDisabled()) {
        if (key!=null && organization.key.equals(key)) {
          return organization;
        }
        if (first==null) {
          first = organization;
        }
      }
    }
    return first;
  }
  
  @Post("/users/reset")
  public EmptyObject passwordResetRequest(@Body UserMailAddress userMailAddress) {
    // Unknown addresses get a 404 and no mail is sent.
    User user = resolve(UserStore.class).findByMailAddressIgnoreCase(userMailAddress.emailAddress);
    NotFoundException.checkNotNull(user);
    String code = randomSecret(TOKEN_LENGTH);

    // The lookup ignores case, but the update and the mail use the address exactly as submitted.
    resolve(UserStore.class).updateSetPasswordReset(userMailAddress.emailAddress, 
        new PasswordReset()
          .code(code)
          .sent(Time.now()));
    
    resolve(MailService.class).sendPasswordResetMail(userMailAddress.emailAddress, code);

    return EmptyObject.INSTANCE;
  }

  @Post("/users/confirm")
  public LoginResponse passwordReset(@Body PasswordResetConfirmation passwordResetConfirmation) {
    // Both code and new password must be non-empty, or the request fails with 400.
    if ( passwordResetConfirmation.code!=null   && !"".equals(passwordResetConfirmation.code)
      && passwordResetConfirmation.password!=null && !"".equals(passwordResetConfirmation.password)
    ) {
      
      String passwordHash = BCrypt.hashpw(passwordResetConfirmation.password, BCrypt.gensalt());
      String token = randomSecret(TOKEN_LENGTH);

      // The cutoff passed is four hours before now; e.g. at 15:00 it is 11:00. A null result
      // covers both unknown and expired codes.
      User user = resolve(UserStore.class).updatePassword(
          passwordResetConfirmation.code, 
          Time.now().minusHours(4), 
          passwordHash, 
          token);

      if (user==null) {
        throw new UnauthorizedException("Invalid or expired password reset code");
      }

      // A successful reset also logs the user in with the new token.
      return new LoginResponse()
          .token(token)
          .user(user)
          .organizations(resolve(OrganizationStore.class).findOrganizationsResolveAdmin(user));

    } else {
      throw new BadRequestException("code and new password are mandatory");
    }
  }
  
  @Secured(checkLicense = false)
  @Get("/{organizationKey}/users")
  public Iterable<User> getUsers(@Authorized User actor, 
                                 @PathParam("organizationKey") Organization organization,
                                 @QueryParam("includeSystemUsers") @DefaultBoolean(false) Boolean includeSystemUsers,
                                 @QueryParam("emailAddress") String mailAddress, 
                                 @QueryParam("name") String name,
                                 @QueryParam("groupId") ObjectId groupId,
                                 @QueryParam("offset") Long offset, 
                                 @QueryParam("pagesize") Long pagesize, 
                                 RequestContext ctx) {
    
    // An e-mail address filter replaces any name filter and is sent down as the name.
    if (mailAddress!=null) {
      name = mailAddress;
    }
    // Only when no filter and no paging value is given is the whole list returned; any one of
    // them, e.g. offset=0 alone, switches to the filtered query.
    if (name==null && groupId==null && offset==null && pagesize==null) {
      // no filter and no paging given
      return resolve(UserStore.class).findByIdsResolvingAdmins(organization, actor, includeSystemUsers, organization.hasAdmin(actor.id));
    } else {
      return resolve(UserStore.class).findByFilterResolvingAdmins(organization, actor, includeSystemUsers, 
          organization.hasAdmin(actor.id), name, groupId, offset, pagesize, ctx);
    }
  }
  
  @Deprecated
  @Put("/{organizationKey}/users/{userId}")
  public User updateUserInOrganization(RequestContext requestContext,
                                       @PathParam("userId") ObjectId userId, 
                                       @Body PatchUpdate<User> user) {
    // The organization key in the path is not read; the update is the same as the unscoped one.
    return updateUser(requestContext, userId, user);
  }
  
  @Put("/users/{userId}")
  public User updateUser(RequestContext requestContext, 
                         @PathParam("userId") ObjectId userId, 
                         @Body PatchUpdate<User> userUpdates) {
    // This endpoint authenticates on its own, since it carries no @Secured annotation.
    User actor = requestContext.authenticateUser();
    
    if (!actor.id.equals(userId)) {
      throw new UnauthorizedException("Users are only allowed to update their own profile.");
    }
    if (userUpdates == null) {
      throw new BadRequestException("The request body is missing.");
    }
    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user);
    
    Patch patch = resolve(UserStore.class).createPatch(user, userUpdates);
    // An empty patch skips the write, and the stored user is returned unchanged.
    if(!patch.isEmpty()) {
      user = resolve(UserStore.class).updateUser(patch);
    }

    return user;
  }
  
  @Secured
  @Post("/{organizationKey}/users/{userId}/handover")
  public HandoverLogin createAuthenticationHandover(@Authorized User actor,
                                                    @PathParam("organizationKey") Organization organization,
                                                    @PathParam("userId") ObjectId userId,
                                                    @Body HandoverLogin login) {

    // Creating a handover requires a feature on the actor's account, besides the user being a
    // member.
    actor.checkFeature("Action.AuthenticationHandover");

    if (!organization.hasMember(userId)) {
      throw new BadRequestException("The user does not belong to the organization.");
    }

    User user = resolve(UserStore.class).findById(userId);
    NotFoundException.checkNotNull(user, "The user doesn't exist: " + userId);

    String redirectTo = (login == null || login.redirectTo == null) ? "/" : login.redirectTo;
    try {
      URI url = new URI(redirectTo);
      redirectTo = url.getPath().isEmpty() ? "/" : url.getPath();
      redirectTo = cleanPath(organization, redirectTo);
    } catch (URISyntaxException e) {
      throw new BadRequestException("The redirect URI is not a proper URI: " + redirectTo);
    }
    // The reference is valid for ten minutes and is the only value returned to the caller.
    AuthenticationHandover auth = new AuthenticationHandover()
        .reference(randomSecret(UserController.TOKEN_LENGTH))
        .organizationId(organization.id)
        .userId(user.id)
        .redirectTo(redirectTo)
        .expires(Time.now().plusMinutes(10));
    resolve(AuthenticationHandoverStore.class).insert(auth);
    return new HandoverLogin().reference(auth.reference);
  }

  @Post("/users/login/handover")
  public HandoverLogin loginByHandover(@Body HandoverLogin login) {
    if (login == null || login.reference == null) {
      throw new BadRequestException("The request body is missing.");
    }

    AuthenticationHandover auth = resolve(AuthenticationHandoverStore.class).findByReference(login.reference);
    // Unknown and expired references give the same 401.
    if (auth == null || auth.expired()) {
      throw new UnauthorizedException();
    }

    User user = resolve(UserStore.class).findById(auth.userId);
    if (user == null) {
      throw new UnauthorizedException();
    }
    // A user who already has a token gets that same token; a new one is set only when none exists.
    if (user.token == null) {
      user = resolve(UserStore.class).findAndSetToken(auth.userId, randomSecret(UserController.TOKEN_LENGTH));
    }

    String orgKey = null;
    if (auth.organizationId != null) {
      Organization authOrganization = resolve(OrganizationStore.class).findById(auth.organizationId);
      if (authOrganization != null) {
        orgKey = authOrganization.key;
      }
    }
    // Deleted after a successful lookup, so each reference logs in once.
    resolve(AuthenticationHandoverStore.class).delete(auth);
    return new HandoverLogin()
        .token(user.token)
        .redirectTo(auth.redirectTo)
        .organizationKey(orgKey);
  }

  @Post("/login/{providerKey}")
  public ServiceLogin startExternalServiceAuthentication(RequestContext requestContext, 
                                                         @PathParam("providerKey") String providerKey, 
                                                         @Body ServiceLogin login) {

    // Unknown provider keys are rejected before any state is made.
    AuthenticationProvider authenticationProvider = resolve(ServiceRegistry.class).getAuthenticationProvider(providerKey);
    if (authenticationProvider == null) {
      throw new BadRequestException("Unsupported authentication provider: " + providerKey);
    }

    // state and nonce go to the provider inside the URL, while only the reference goes back to the
    // client; the callback needs the reference to find this record.
    AuthenticationState authState = new AuthenticationState()
        .state(randomSecret(UserController.TOKEN_LENGTH))
        .nonce(randomSecret(UserController.TOKEN_LENGTH))
        .reference(randomSecret(UserController.TOKEN_LENGTH))
        .expires(Time.now().plusMinutes(10));
    if (login.redirectTo != null) {
      authState.redirectTo(login.redirectTo);
    }

    Configuration configuration = dependencies.get(Configuration.class);
    String url = authenticationProvider.getAuthenticateUrl(configuration.getBaseUrl(), authState.state, authState.nonce);

    // Stored only after the URL was built, so a failing provider leaves no record.
    resolve(AuthenticationStateStore.class).insert(authState);

    return new ServiceLogin()
      .authenticationUrl(url)
      .stateReference(authState.reference);
  }

  @Put("/login/{providerKey}")
  public ServiceLogin handleOauthLoginCallback(RequestContext requestContext, 
                                               @PathParam("providerKey") String providerKey,
                                               @QueryParam("code") String code,
                                               @QueryParam("state") String state,
                                               @QueryParam("error") String error,
                                               @QueryParam("error_description") String errorDesc,
                                               @Body ServiceLogin login) {

    // A provider error ends the flow before any lookup; "access_denied" logs at debug level,
    // anything else at error level.
    if (error != null) {
      if ("access_denied".equals(error)) {
        log.debug("Authentication request denied. error code: " + error + " error message: " + errorDesc);
        throw new UnauthorizedException("Authentication request was denied");
      } else {
        log.error("The authentication provider returned an error. error code: " + error + " error message: " + errorDesc);
        throw new UnauthorizedException("Authentication provider returned error");
      }
    }

    AuthenticationProvider authenticationProvider = resolve(ServiceRegistry.class).getAuthenticationProvider(providerKey);
    if (authenticationProvider == null) {
      throw new BadRequestException("Unsupported authentication provider: " + providerKey);
    }


    if (login.stateReference == null) {
      throw new UnauthorizedException();
    }
    AuthenticationState authState = resolve(AuthenticationStateStore.class).findByReference(login.stateReference);

    // The returned state must equal the stored one and the record must not have expired.
    if (authState == null || authState.state == null || state == null || !authState.state.equals(state) || authState.expired()) {
      throw new UnauthorizedException();
    }

    String userMailAddress;
    try {
      Configuration configuration = dependencies.get(Configuration.class);
      userMailAddress = authenticationProvider.retrieveEmailFromOAuthResponse(configuration.getBaseUrl(), code, authState.nonce);
    } catch (IOException e) {
      log.error("Couldn't retrieve identity from authentication provider.", e);
      throw new UnauthorizedException();
    } finally {
      // consume auth state
      resolve(AuthenticationStateStore.class).delete(authState);
    }

    if (userMailAddress == null) {
      throw new UnauthorizedException();
    }

    User existing = resolve(UserStore.class).findByMailAddressIgnoreCase(userMailAddress);
    // Disabled accounts are refused before a token is written.
    if (existing != null && existing.isDisabled()) {
      throw new UnauthorizedException("Your account has been disabled.");
    }

    String token = randomSecret(TOKEN_LENGTH);
    // The token is set by mail address; a null result, when no user matches, ends in 401.
    User user = resolve(UserStore.class).findAndSetToken(userMailAddress, token);
    if (user == null) {
      throw new UnauthorizedException();
    }

    return new ServiceLogin()
      .token(token)
      .redirectTo(authState.redirectTo);
  }

  @Get("/about")
  @Secured
  public About getAbout(@Authorized User actor) {

    // In dev mode the build date is overwritten with the current time and the version with a fixed
    // string.
    ReleaseNote latestNote =  resolve(ReleaseNotesStore.class).findLatest();
    About about = new About(actor, latestNote);
    Configuration configuration = dependencies.get(Configuration.class);
    if (configuration.isModeDev()) {
      about.buildDate = TimeUtil.printISODateTime(Time.now());
      about.version = "1.337";
    }


    return about;
  }

  @Put("/{workspaceKey}/users/{userId}/preferences")
  @Secured
  public Map<String,Object> updatePreferences(@Authorized User actor,
                                              @Body Map<String,Object> preferences) {
    // The workspace key and user id in the path are not bound; the preferences updated are always
    // the actor's own, after Preferences.clean.
    return resolve(UserStore.class).updatePreferences(actor, Preferences.clean(preferences));
  }
}
