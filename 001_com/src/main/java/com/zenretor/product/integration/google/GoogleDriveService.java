package com.zenretor.product.integration.google;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.ReferenceFilter;
import com.zenretor.model.Link;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Reference;
import com.zenretor.model.service.Service;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.integration.google.activities.GoogleCalendarActivity;
import com.zenretor.product.integration.google.activities.GoogleCloudPrint;
import com.zenretor.product.integration.google.activities.GoogleDriveFileUpload;
import com.zenretor.product.integration.google.activities.GoogleSheetsActivity;
import com.zenretor.product.integration.google.apis.GoogleCalendarAPI;
import com.zenretor.product.integration.google.apis.GoogleSheetsApi;
import com.zenretor.product.integration.google.events.GoogleCloudPrintEvent;
import com.zenretor.product.integration.google.exceptions.GoogleAuthorizationException;
import com.zenretor.product.integration.google.exceptions.GoogleException;
import com.zenretor.product.integration.google.rest.GoogleCloudPrinter;
import com.zenretor.product.integration.google.rest.GoogleCloudPrinterResponse;
import com.zenretor.product.integration.google.rest.GooglePrintJob;
import com.zenretor.product.types.DynamicChoiceType;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.Json;
import com.zenretor.util.Maps;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.EmailAddressType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ConflictException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfoplus;
import com.google.common.collect.ImmutableList;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveService extends Service {

  private static final Logger log = LoggerFactory.getLogger(GoogleDriveService.class);
  private static final List<String> SCOPES =
      Arrays.asList("https://www.googleapis.com/auth/drive.file", "https://spreadsheets.google.com/feeds",
          "https://docs.google.com/feeds", "https://www.googleapis.com/auth/userinfo.email",
          "https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/cloudprint",
          "https://www.googleapis.com/auth/calendar");

  public static final String SERVICE_KEY = "googleDrive";
  
  private static HttpTransport httpTransport = new NetHttpTransport();
  private static JacksonFactory jsonFactory = new JacksonFactory();
  protected Configuration configuration;
  
  public String googleApplicationName;
  public String googleSecretsLocation;
  private String googleApiUrl, googleAuthorizeUrl, googleTokenUrl, googleCloudPrintUrl;

  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    this.configuration = brewery.get(Configuration.class);
    this.googleApplicationName = configuration.getNonEmptyStringOrNull("zenretor.google.application.name");
    this.googleSecretsLocation = configuration.getNonEmptyStringOrNull("zenretor.google.secrets.location");
    this.googleApiUrl = configuration.getString("zenretor.google.api.url", "https://www.googleapis.com/");
    this.googleAuthorizeUrl = configuration.getString("zenretor.google.authorize.url", "https://accounts.google.com/o/oauth2/auth");
    this.googleTokenUrl = configuration.getString("zenretor.google.token.url", "https://oauth2.googleapis.com/token");
    this.googleCloudPrintUrl = configuration.getString("zenretor.google.cloudprint.url", "https://www.google.com/cloudprint");
    GoogleSheetsApi.feedsUrl = configuration.getString("zenretor.google.spreadsheets.url", GoogleSheetsApi.feedsUrl);
  }

  @Override
  public boolean isProperlyConfigured(){
    return ! (googleSecretsLocation == null || googleApplicationName == null);
  }
  
  public static String getServiceName() {
    return I18nUtil.i18n("Google Drive");
  }

  private static GoogleClientSecrets clientSecrets = null;
  private static GoogleAuthorizationCodeFlow flow = null;
  /**
   * Orders references by a case-insensitive "title" inside a Map object. A null reference, a null
   * object, a non-Map object or a missing or non-string title gives 0.
   */
  private static final Comparator<Reference> referenceTitleComparator = new Comparator<Reference>() {
    @Override
    public int compare(Reference o1, Reference o2) {
      if (o1 == null || o2 == null
          || o1.object == null || o2.object == null
          || !(o1.object instanceof Map) || !(o2.object instanceof Map)) {
        return 0;
      }
      @SuppressWarnings("unchecked")
      Map<Object,Object> f1 = (Map<Object,Object>) o1.object;
      @SuppressWarnings("unchecked")
      Map<Object,Object> f2 = (Map<Object,Object>) o2.object;
      Object t1 = f1.get("title");
      Object t2 = f2.get("title");
      if (t1 != null && t1 instanceof String && t2 != null && t2 instanceof String) {
        return ((String) t1).compareToIgnoreCase((String) t2);
      }
      return 0;
    }
  };
  
  
  /**
   * Reason codes sorted into three groups. OAUTH_CODES come from token refresh errors,
   * AUTHORIZATION_CODES from API responses that require re-authorisation, and ACCESS_CODES from
   * API responses that deny access without flagging the account.
   */
  private static final Set<String> OAUTH_CODES;
  private static final Set<String> AUTHORIZATION_CODES;
  private static final Set<String> ACCESS_CODES;

  static {
    Set<String> oauthCodes = new HashSet<>();
    oauthCodes.add("invalid_grant");
    oauthCodes.add("invalid_request");
    oauthCodes.add("invalid_token");
    oauthCodes.add("insufficient_scope");
    OAUTH_CODES = Collections.unmodifiableSet(oauthCodes);

    Set<String> authorizationCodes = new HashSet<>();
    authorizationCodes.add("authError");
    authorizationCodes.add("appNotInstalled");
    authorizationCodes.add("appNotConfigured");
    authorizationCodes.add("usageLimits");
    AUTHORIZATION_CODES = Collections.unmodifiableSet(authorizationCodes);

    // The variable is reused for the access codes; ACCESS_CODES gets its own new set.
    authorizationCodes = new HashSet<>();
    authorizationCodes.add("appAccess");
    authorizationCodes.add("userAccess");
    ACCESS_CODES = Collections.unmodifiableSet(authorizationCodes);
  }

  private static final ContentType TEXT_PLAIN = ContentType.create("text/plain", Consts.UTF_8);

  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  @Override
  public String getName() {
    return getServiceName();
  }

  @Override
  public String getDescription() {
    return I18nUtil.i18n("Upload or download files from your Google Drive account.");
  }

  @Override
  public String getIcon() {
    return "google-drive";
  }

  @Override
  public String getFeature() {
    return "Service.GoogleDrive";
  }

  @Override
  public Integer getOrderingIndex() {
    return 1;
  }

  @Override
  public String getOauthCallbackUrl(Configuration configuration) {
    return configuration.getBaseUrl() + "/api/v1/oauth_callback";
  }

  /**
   * A known account adds login_hint with its email so Google offers that login first; state is
   * passed back to the callback unchanged.
   */
  @Override
  public String getOauthStartRedirectUrl(User actor, Organization organization, Account account, String state) {
    ensureInitialized();

    String email = null;
    if (account != null) {
      email = ((GoogleDriveAccount) account).getEmail();
    }
    String redirectUri = getOauthCallbackUrl(configuration);
    GoogleAuthorizationCodeRequestUrl url = flow.newAuthorizationUrl().setRedirectUri(redirectUri).setState(state);
    if (email != null) {
      url.set("login_hint", email);
    }
    return url.build();
  }

  /**
   * The email from Google's user info is stored so that later authorisation URLs can pre-select
   * the same Google login.
   */
  @Override
  public Account createAccount(User user, String code) {
    ensureInitialized();
    Credential credential = exchangeCode(code);

    Userinfoplus userInfo = getUserInfo(credential);
    String emailAddress = userInfo.getEmail();
    log.debug("Google drive credentials retrieved for " + emailAddress);

    return new GoogleDriveAccount()
      .accessToken(credential.getAccessToken())
      .refreshToken(credential.getRefreshToken())
      .email(emailAddress);
  }

  /**
   * Returns null when the account is missing, belongs to another user or to another service, so
   * callers cannot tell these cases apart. Otherwise the tokens are replaced on the account, and
   * this method does not save it.
   */
  @Override
  public Account updateAccount(ObjectId accountId, User user, String code) {
    Account account = accountStore.findById(accountId);
    if (account == null || user == null || !user.id.equals(account.getUserId()) ||
        !getKey().equals(account.getServiceKey())) {
      // can't update account: either not found in account store or the user doesn't have permission
      return null;
    }
    Credential credential = exchangeCode(code);
    // set updated access and refresh token
    ((GoogleDriveAccount) account).accessToken(credential.getAccessToken()).refreshToken(credential.getRefreshToken());
    return account;
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {

    return ImmutableList.of(
        createDriveActivityDescriptor(),
        createCloudPrintActivityDescriptor(),
        createSheetsActivityDescriptor(),
        createCalendarActivityDescriptor()
    );
    
  }

  private ActivityDescriptor createDriveActivityDescriptor() {
    return new ActivityDescriptor()
        .key("googleDriveFileUpload")
        .name(GoogleDriveFileUpload.getActivityName())
        .description(I18nUtil.i18n("Upload a file to a folder in Google Drive."))
        .isCore()
        .icon("google-drive")
        .mixin("ServiceAction")
        .mixin("FileUpload")
        .feature("Service.GoogleDrive")
        .inputDescriptor(new InputDescriptor().key("fileIds")
          .name(I18nUtil.i18n("Files to upload"))
          .type(new ListType(
            FileIdType.INSTANCE)));
    
  }

  private ActivityDescriptor createCloudPrintActivityDescriptor() {
    return new ActivityDescriptor()
      .key("googleCloudPrint")
      .name(GoogleCloudPrint.getActivityName())
      .description(I18nUtil.i18n("Print a file using Google Cloud Print."))
      .isCore()
      .icon("printer")
      .mixin("ServiceAction")
      .feature("Service.GoogleDrive")
      .inputDescriptor(new InputDescriptor()
        .key("fileIds")
        .name(I18nUtil.i18n("Files to print"))
        .type(new ListType(FileIdType.INSTANCE)))
      .configurationField(new FormInstanceField()
        .key("printer")
        .name(I18nUtil.i18n("Printer"))
        .type(new DynamicChoiceType()
          .optionsKey("printers")
          .serviceKey(SERVICE_KEY)))
      .configurationField(new FormInstanceField()
        .key("copies")
        .name(I18nUtil.i18n("Number of copies"))
        .type(NumberType.INSTANCE)
        .value(1d));
    
  }

  private ActivityDescriptor createSheetsActivityDescriptor() {
    return new ActivityDescriptor()
      .key("googleDriveAddRow")
      .name(GoogleSheetsActivity.getActivityName())
      .mixin("ServiceAction")
      .feature("Service.GoogleDrive")
      .description(I18nUtil.i18n("Add a row to a spreadsheet in your Google Drive account."))
      .icon("table");
    
  }

  private ActivityDescriptor createCalendarActivityDescriptor() {
    return new ActivityDescriptor()
      .key("googleAddCalendarEvent")
      .name(GoogleCalendarActivity.getActivityName())
      .icon("calendar")
      .description(I18nUtil.i18n("Add an event to a calendar in your Google account."))
      .mixin("ServiceAction")
      .isCore()
      .feature("Service.GoogleDrive")
      .configurationField(new FormInstanceField()
        .key("calendarId")
        .name(I18nUtil.i18n("Calendar"))
        .type(new DynamicChoiceType()
          .optionsKey("calendars")
          .serviceKey(SERVICE_KEY)))
      .inputDescriptors(createCalendarInputDescriptors());
    
  }

  private List<InputDescriptor> createCalendarInputDescriptors() {
    List<InputDescriptor> inputs = new ArrayList<>();
    inputs.add(new InputDescriptor()
      .key("eventSummary")
      .name(I18nUtil.i18n("Event summary"))
      .type(TextType.INSTANCE));

    inputs.add(new InputDescriptor()
      .key("startDate")
      .name(I18nUtil.i18n("Start date"))
      .type(DateType.DATETIME));

    inputs.add(new InputDescriptor()
      .key("endDate")
      .name(I18nUtil.i18n("End date"))
      .type(DateType.DATETIME));

    inputs.add(new InputDescriptor()
      .hidden(true)
      .key("attendeeUserIds")
      .type(new ListType(UserIdType.INSTANCE)));
    inputs.add(new InputDescriptor()
      .hidden(true)
      .key("attendeeGroupIds")
      .type(new ListType(GroupIdType.INSTANCE)));
    inputs.add(new InputDescriptor()
      .hidden(true)
      .key("attendeeEmailAddresses")
      .type(new ListType(EmailAddressType.INSTANCE)));

    return inputs;
  }

  @Override
  public List<ChoiceOption> getDynamicChoiceOptions(String optionsKey, Account account) {
    if (account == null) {
      return null;
    }
    GoogleDriveAccount googleAccount = (GoogleDriveAccount) account;
    if ("printers".equals(optionsKey)) {
      Map<String, GoogleCloudPrinter> printers;
      // TODO catch errors and consider account.needsAuthorization
      printers = getPrinters(googleAccount);
      List<ChoiceOption> options = new ArrayList<>(printers.size());
      for (GoogleCloudPrinter printer: printers.values()) {
        options.add(new ChoiceOption().id(printer.getId()).name(printer.getDisplayName()));
      }
      return options;
    } else if ("calendars".equals(optionsKey)) {

      try {
        List<CalendarListEntry> calendars = getWritableCalendars(googleAccount);
        return calendars.stream()
            .map(entry -> new ChoiceOption().id(entry.getId()).name(entry.getSummary()))
            .collect(Collectors.toList());
      } catch (GoogleException e) {
        // handleAccountException always rethrows, so the return below it is never reached and
        // every calendar error becomes a ConflictException.
        try {
          handleAccountException(e, (GoogleDriveAccount) account);
          return null;
        } catch (GoogleException e1) {
          throw new ConflictException(e1.getMessage(), e1);
        }
      }
    }

    return null;
  }

  /**
   * This method is responsible for loading the folders and files form google drive. It can load folder by a given
   * parent or folder path.
   * 
   * @param account
   * @return references
   */
  @Override
  public List<Reference> getReferences(Account account, ReferenceFilter filter) {
    try {
      if (filter != null && filter.pathTo != null) {
        return getParents(account, filter);
      } else if (filter != null && "type:worksheet".equals(filter.q) && filter.parent != null) {
        return getWorkSheetsBySpreadsheetId(account, filter.parent);
      } else if (filter != null && "type:calendar".equals(filter.q)) {
        return getCalendarReferences(account);
      } else {
        return getChildren(account, filter);
      }
    } catch (GoogleException e) {
      throw new ConflictException(e.getMessage(), e);
    }
  }

  /**
   * When handleAccountException rethrows, the loop below is never reached with a null list.
   */
  private List<Reference> getWorkSheetsBySpreadsheetId(Account account, String parent) throws GoogleException {
    GoogleSheetsApi spreadsheetAPI = new GoogleSheetsApi(createCredential((GoogleDriveAccount) account));
    List<Reference> references = new ArrayList<>();
    List<WorksheetEntry> worksheets = null;
    try {
      worksheets = spreadsheetAPI.getWorksheets(parent);
    } catch (GoogleException e) {
      handleAccountException(e, (GoogleDriveAccount) account);
    }
    for (WorksheetEntry worksheet : worksheets) {
      Reference reference = buildWorksheetReference(account, parent, worksheet);
      references.add(reference);
    }
    return references;
  }

  /**
   * The worksheet id is the text after the last "/" of the entry id, e.g. ".../worksheets/abc/od6"
   * gives "od6".
   */
  private Reference buildWorksheetReference(Account account, String parent, WorksheetEntry worksheet) {
    String id = worksheet.getId().substring(worksheet.getId().lastIndexOf("/") + 1, worksheet.getId().length());
    String worksheetUrl = worksheet.getSelfLink().getHref();
    String name = worksheet.getTitle().getPlainText();
    Map<String, Object> objectMap = new HashMap<>();
    objectMap.put("id", id);
    objectMap.put("title", name);
    objectMap.put("worksheetUrl", worksheetUrl);
    objectMap.put("spreadsheetId", parent);
    return new Reference().setObjectId(buildObjectId(account).put("id", id).get()).setObject(objectMap);
  }

  /**
   * Method is responsible for getting the bread crumbs.
   * 
   * @param account
   * @param filter
   * @return references
   */
  private List<Reference> getParents(Account account, ReferenceFilter filter) {
    List<Reference> references = new ArrayList<>();
    if (filter == null || filter.pathTo == null) {
      return references;
    }
    try {
      Drive drive = getDrive((GoogleDriveAccount) account);
      List<File> parents;
      try {
        File file = drive.files().get(filter.pathTo).execute();

        // get the parent hierarchy if any
        parents = getParentHierarchy(drive, file.getParents(), new LinkedList<String>());
        // The file itself is the last breadcrumb, after its ancestors.
        parents.add(file);
      } catch (GoogleJsonResponseException e) {
        if (e.getStatusCode() == 404) {
          // the file from where we want the parent hierarchy was not found, so just use a step back to root
          parents = new ArrayList<>();
          parents.add(getRootFolder(drive));
        } else {
          // handleResponseException throws for every error it recognises; either way the original
          // exception is rethrown here and turned into a RuntimeException below.
          if (!handleResponseException((GoogleDriveAccount) account, e)) {
            throw e;
          }
          throw e;
        }
      }

      for (File parent : parents) {
        Map<String, Object> fileObject = getGoogleFileTypeObjectMap(parent);
        Reference reference =
            new Reference().setObjectId(buildObjectId(account).put("id", parent.getId()).get()).setObject(fileObject);
        references.add(reference);
      }
      return references;
    } catch (HttpMappedException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    }
  }

  private Map<String, Object> getGoogleFileTypeObjectMap(File file) {
    return Maps.hashMap(String.class, Object.class)
      // @formatter:off
      .putOpt("id", file.getId())
      .putOpt("title", file.getTitle())
      .putOpt("description", file.getDescription())
      .putOpt("kind", file.getKind())
      .putOpt("webViewLink", file.getWebViewLink())
      .putOpt("thumbnailLink", file.getThumbnailLink())
      .putOpt("thumbnail", file.getThumbnail() == null ? null : Maps.hashMap(String.class, Object.class)
         .putOpt("image", file.getThumbnail().getImage())
         .putOpt("mimeType", file.getThumbnail().getMimeType())
         .get())
      .putOpt("mimeType", file.getMimeType())
      .putOpt("downloadUrl", file.getDownloadUrl())
      .putOpt("fileSize", file.getFileSize())
      .get();
      // @formatter:on
  }

  /**
   * Walks up the Drive parent chain depth first and returns the path from root down to the parent
   * closest to the file, or an empty list when no branch reaches a root. Only the first parent
   * branch that reaches a root is used. visited holds the ids on the current path, so a folder
   * reached twice on one branch stops that branch instead of recursing forever.
   */
  private List<File> getParentHierarchy(Drive drive, List<ParentReference> parents, LinkedList<String> visited) throws IOException {
    List<File> files = new ArrayList<>();
    for (ParentReference parent : parents) {
      File file = drive.files().get(parent.getId()).execute();
      // A root parent ends the walk; the root file becomes the first element of the list, and
      // callers append below it.
      if (parent.getIsRoot()) {
        files.add(file);
        return files;
      } else if (visited.contains(file.getId())) {
        // protect against circular hierarchy in drive
        return files;
      } else {
        // The id is pushed before recursion and popped after it, so visited holds only the current
        // path and the same folder may still be tried from a sibling branch.
        visited.addLast(file.getId());
        files = getParentHierarchy(drive, file.getParents(), visited);
        visited.removeLast();
        // An empty result means this branch never reached a root, so the next parent reference is
        // tried instead.
        if (!files.isEmpty()) {
          files.add(file);
          return files;
        }
      }
    }
    return files;
  }

  private File getRootFolder(Drive drive) throws IOException {
    return drive.files().get("root").execute();
  }

  /**
   * Method is used to get the "normal" folder listing.
   * 
   * @param account
   * @param filter
   * @return references
   */
  private List<Reference> getChildren(Account account, ReferenceFilter filter) {
    List<Reference> references = new ArrayList<Reference>();
    try {
      Drive drive = getDrive((GoogleDriveAccount) account);
      Drive.Files.List list = drive.files().list();

      StringBuilder query = new StringBuilder();
      if (filter != null) {

        // restrict the listing when searching for type:folder or type:spreadsheet
        if (filter.q != null && filter.q.toLowerCase().contains("type:folder")) {
          query.append(" mimeType='application/vnd.google-apps.folder'");
          query.append(" and trashed=false");
          String parent = filter.parent != null ? filter.parent : "root";
          query.append(" and '").append(cleanFileNameToQuery(parent)).append("'").append(" in parents");
        }
        if (filter.q != null && filter.q.toLowerCase().contains("type:spreadsheet")) {
          // The clause starts with "or" and has no parentheses, so it only works when the folder
          // clause came first. Used alone it yields a query beginning with "or".
          query.append(" or mimeType='application/vnd.google-apps.spreadsheet'");
          query.append(" and trashed=false");
          String parent = filter.parent != null ? filter.parent : "root";
          query.append(" and '").append(cleanFileNameToQuery(parent)).append("'").append(" in parents");
        }
      }

      // set the query (if any)
      if (query.length() > 0) {
        list.setQ(query.toString());
      }

      // Pages are fetched until the next page token is null or empty. Each error branch clears the
      // token so the loop ends after the first failure and the references gathered so far are
      // still returned.
      do {
        try {
          FileList files = list.execute();
  
          for (File file : files.getItems()) {
            log.debug(file.toPrettyString());
            Map<String, Object> fileObject = getGoogleFileTypeObjectMap(file);
            Reference reference =
                new Reference().setObjectId(buildObjectId(account).put("id", file.getId()).get()).setObject(fileObject);
            references.add(reference);
          }
  
          list.setPageToken(files.getNextPageToken());
        } catch (GoogleJsonResponseException e) {
          // stop paging on errors
          list.setPageToken(null);
          
          // A recognised error is thrown out of this method as a ConflictException; only
          // unrecognised ones are logged and end paging quietly.
          if (!handleResponseException((GoogleDriveAccount) account, e)) {
            log.error("Loading files from Google Drive failed.", e);
          }
        } catch (IOException e) {
          log.error("Loading files from Google Drive failed.", e);
          list.setPageToken(null);
        }
      } while (list.getPageToken() != null && list.getPageToken().length() > 0);
      
    } catch (HttpMappedException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    }
    // Items with a missing or non-string title compare as equal to everything, so their order
    // relative to others is not defined.
    Collections.sort(references, referenceTitleComparator);
    return references;
  }

  /**
   * Creates a credential based on the access token and the refresh token within googleDriveAccount.
   * 
   * @param googleDriveAccount credentials include the access and the refresh token to refresh the access token if
   * necessary.
   * @return credential.
   */
  public Credential createCredential(GoogleDriveAccount googleDriveAccount) {
    ensureInitialized();
    Credential credential = new GoogleCredential.Builder()
      .setClientSecrets(clientSecrets)
      .setTokenServerEncodedUrl(googleTokenUrl)
      .setJsonFactory(jsonFactory)
      .setTransport(httpTransport)
      .addRefreshListener(createRefreshListener(googleDriveAccount))
      .build();
    // Both tokens come from the stored account; when the access token has expired, the client
    // refreshes it with the refresh token and the listener saves the result.
    credential.setRefreshToken(googleDriveAccount.getRefreshToken());
    credential.setAccessToken(googleDriveAccount.getAccessToken());
    return credential;
  }

  /**
   * This is a Listener which can be added to the Credential object and is used to overwrite located Access/Refresh
   * Token.
   * 
   * @param account stored Google Account configuration.
   * @return CredentialRefreshListener.
   */
  CredentialRefreshListener createRefreshListener(final GoogleDriveAccount account) {
    return new CredentialRefreshListener() {

      @Override
      public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
        account.accessToken(tokenResponse.getAccessToken());
        if (tokenResponse.getRefreshToken() != null) {
          account.refreshToken(tokenResponse.getRefreshToken());
        }
        accountStore.saveAccount(account);
      }

      @Override
      public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {
        // for known OAuth error codes the account has to be re-authorised
        if (tokenErrorResponse != null && OAUTH_CODES.contains(tokenErrorResponse.getError())) {
          accountStore.needsAuthorization(account);
          log.info("Google Drive account (" + account.getId() + ") needs to be reauthorised: "
              + tokenErrorResponse.getError());
        } else {
          log.error("Couldn't refresh the Google Drive access token for account (" + account.getId() + "): "
              + (tokenErrorResponse != null ? tokenErrorResponse.getError() : "unknown error"));
        }
        throw new ConflictException(String.format("Google Drive account cannot be accessed. A user interaction is "
            + "required to authorise the %s application.", "Sample App"));
      }
    };
  }

  /**
   * Handle GoogleJsonResponseException, the account is flagged in case the account credentials are invalid.
   * 
   * @param account
   * @param e GoogleJsonResponseException to be handled.
   * @return false if the GoogleJsonResponseException could not be handled, otherwise an exception is thrown.
   */
  protected boolean handleResponseException(GoogleDriveAccount account, GoogleJsonResponseException e) {
    // Only the first error reason is used; an empty error list leaves errorCode null, which makes
    // the other overload match none of its reason-based branches.
    int statusCode = e.getDetails().getCode();
    String errorCode = null;

    if (!e.getDetails().getErrors().isEmpty()) {
      errorCode = e.getDetails().getErrors().get(0).getReason();
    }
    return handleResponseException(account, statusCode, errorCode, e);
  }

  /**
   * This method handles different state codes and assures, that account credentials are flagged in an unusable case.
   * 
   * @param account
   * @param statusCode Wanted http status code (probably from an GoogleJsonResponseException).
   * @param errorCode Wanted GoogleDrive error code (probably from an GoogleJsonResponseException).
   * @param e An GoogleJsonResponseException where the statusCode and errorCode was read.
   * @return false if the exception could not be handled, otherwise an exception is thrown.
   */
  protected boolean handleResponseException(GoogleDriveAccount account, int statusCode, String errorCode, Exception e) {
    // Only 401 or 403 with a reason in AUTHORIZATION_CODES marks the account as needing
    // authorisation; the other branches throw without touching the account.
    if ((statusCode == 401 || statusCode == 403) && errorCode != null && AUTHORIZATION_CODES.contains(errorCode)) { // Unauthorized
      log.error("Google authorization expired for account (" + account.getId() + "): ", e);
      accountStore.needsAuthorization(account);
      throw new ConflictException("Google credentials are invalid.", e);
    } else if (errorCode != null && ACCESS_CODES.contains(errorCode)) {
      log.error("Cannot access files in Google Drive for account (" + account.getId() + "): ", e);
      throw new ConflictException("Access of content in Google account not allowed.", e);
    } else if (errorCode != null && statusCode == 404) {
      log.error("Source is not available, probably the requested folder was deleted.");
      throw new ConflictException(
        "The selected target folder was not available, probably it has been deleted.", e);
    } else if (errorCode != null && statusCode == 400) {
      log.error("Malformed Request, probably an illegal character has not been escaped.", e);
      throw new ConflictException("Internal Server Error. " + "Probably a given folder name contained illegal characters.");
    } else if (errorCode != null && statusCode == 403) {
      switch (errorCode) {
        case "usageLimits":
          log.error("API limit reached.", ((GoogleJsonResponseException) e).getDetails().getMessage());
          throw new ConflictException("You have reached the limit for api calls.");
        case "insufficientFilePermissions":
          log.error("No file access.", ((GoogleJsonResponseException) e).getDetails().getMessage());
          throw new ConflictException("You don't have access to this file.");
        case "domainPolicy":
          log.error("Admin has disabled google apps for this domain / company account.", ((GoogleJsonResponseException) e).getDetails().getMessage());
          throw new ConflictException("The file is not accessible due to disabled apps on the domain or company account.");
        default:
          log.error("Access forbidden.", ((GoogleJsonResponseException) e).getDetails().getMessage());
          throw new ConflictException("Access forbidden.");
      }
    }
    log.error("Unknown Google drive problem: " + e.getMessage(), e);
    return false;
  }

  /**
   * Exchange the authorization code for credentials.
   *
   * @param authorizationCode the code as retrieved after the successful authorization at google.
   * @return credentials
   */
  Credential exchangeCode(String authorizationCode) {
    ensureInitialized();
    try {
      GoogleTokenResponse response =
        flow.newTokenRequest(authorizationCode).setRedirectUri(getOauthCallbackUrl(configuration)).execute();
      // The null user id means the flow keeps no credential in a store; the tokens live only in
      // the returned Credential and in the account built from it.
      return flow.createAndStoreCredential(response, null);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Retrieve user information for the given credentials.
   *
   * @param credentials the user credentials to lookup to.
   * @return user information (e.g. name, email address).
   */
  Userinfoplus getUserInfo(Credential credentials) {
    ensureInitialized();
    try {
      Oauth2 userInfoService =
          new Oauth2.Builder(new NetHttpTransport(), new JacksonFactory(), credentials).setRootUrl(googleApiUrl).build();
      Userinfoplus userinfo = userInfoService.userinfo().get().execute();
      // A response without a user id counts as a failure, so no account is created without a
      // Google identity.
      if (userinfo.getId() == null) {
        throw new IllegalStateException("Couldn't retrieve user info from Google");
      }
      return userinfo;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Retrieve a GoogleDrive file by the google file id of the file wanted.
   *
   * @param googleDriveAccount the configured google account.
   * @param fileId the GoogleDrive file id wanted.
   * @return A google file object otherwise an exception will be thrown.
   */
  public File getFile(GoogleDriveAccount googleDriveAccount, String fileId) {
    ensureInitialized();
    try {
      return getDrive(googleDriveAccount).files().get(fileId).execute();
    } catch (Exception e) {
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    }
  }

  /**
   * Upload a file to google drive in a specified folder.
   *
   * @param googleDriveAccount the google account object configured.
   * @param folderId the google folder where the file will be uploaded into.
   * @param fileName the name of the file which is uploaded to GoogleDrive.
   * @param contentType the type of the file wanted.
   * @param inputStream the input stream where the file data can be read from.
   * @return File Object for the created file at Google side.
   */
  public File uploadFile(GoogleDriveAccount googleDriveAccount, String folderId, String fileName, String contentType, InputStream inputStream) {
    ensureInitialized();
    File file = new File();
    file.setOriginalFilename(fileName);
    file.setTitle(fileName);
    file.setMimeType(contentType);

    InputStreamContent inputStreamContent = new InputStreamContent(contentType, inputStream);

    if (folderId != null) {
      file.setParents(Arrays.asList(new ParentReference().setId(folderId)));
    }

    try {
      return getDrive(googleDriveAccount).files().insert(file, inputStreamContent).execute();
    } catch (GoogleJsonResponseException e) {
      // Recognised errors throw ConflictException from inside the handler; the RuntimeException
      // here covers the rest.
      handleResponseException(googleDriveAccount, e);
      throw new RuntimeException("Google file upload problem: " + e.getMessage(), e);
    } catch (Exception e) {
      throw new RuntimeException("Google file upload problem: " + e.getMessage(), e);
    }
  }

  /**
   * Creates a GoogleDrive object based on the Google account returned from the system.
   *
   * @param googleAccount required to createCredential
   * @return Drive
   */
  Drive getDrive(GoogleDriveAccount googleAccount) {
    if (googleAccount == null) {
      throw new RuntimeException("No Google Drive account configured");
    }
    Credential credential = createCredential(googleAccount);
    return new Drive.Builder(httpTransport, jsonFactory, setHttpTimeout(credential)).setRootUrl(googleApiUrl)
        .setApplicationName(googleApplicationName)
        .build();
  }

  /**
   * Adds timeout to the HttpRequestInitializer default to 3 minutes or 180000 ms.
   *
   * @param requestInitializer requestInitializer to extend
   * @return HttpRequestInitializer
   */
  private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
    return new HttpRequestInitializer() {
      @Override
      public void initialize(HttpRequest httpRequest) throws IOException {
        // The delegate must run first; skipping it would send requests with no OAuth credentials.
        requestInitializer.initialize(httpRequest);
        int connectTimeout = 3 * TimeUtil.MINUTE;  // 3 minutes connect timeout
        int readTimeout = 3 * TimeUtil.MINUTE;  // 3 minutes read timeout
        httpRequest.setConnectTimeout(connectTimeout);
        httpRequest.setReadTimeout(readTimeout);
      }
    };
  }

  /**
   * Returns null only when handleAccountException returns, and it always rethrows, so the result
   * is either the link or an exception.
   */
  public Link addLineToSpreadsheet(GoogleDriveAccount googleDriveAccount, String spreadSheetId, String worksheetId, Map<String,
          GoogleSheetsColumn> headerValueMap) throws GoogleException {
    ensureInitialized();
    GoogleSheetsApi spreadsheetAPI = new GoogleSheetsApi(createCredential(googleDriveAccount));
    try {
      return spreadsheetAPI.appendRowToWorksheet(spreadSheetId, worksheetId, headerValueMap);
    } catch (GoogleException e) {
      handleAccountException(e, googleDriveAccount);
    }
    return null;
  }

  /**
   * A recognised Drive error is thrown from handleResponseException. For an unrecognised one, the
   * unsaved File built here is returned.
   */
  public File createSpreadsheetFile(String spreadSheetName, File parentFolder, GoogleDriveAccount googleDriveAccount) {
    ensureInitialized();

    File spreadSheet = new File();
    spreadSheet.setTitle(spreadSheetName);
    spreadSheet.setMimeType("application/vnd.google-apps.spreadsheet");
    spreadSheet.setParents(Arrays.asList(new ParentReference().setId(parentFolder.getId())));

    try {
      spreadSheet = getDrive(googleDriveAccount).files().insert(spreadSheet).execute();
    } catch (GoogleJsonResponseException e) {
      handleResponseException(googleDriveAccount, e);
    } catch (IOException e) {
      throw new RuntimeException("Problem with creating the spreadsheet " + spreadSheetName
              + " in Google Drive Folder + " + parentFolder.getTitle() + ".",e);
    }

    return spreadSheet;
  }

  /**
   * Delete a file by its fileId.
   *
   * @param driveAccount Object of the GoogleDrive account
   * @param fileId id of the GoogleDrive file which will be deleted.
   */
  public void deleteFile(GoogleDriveAccount driveAccount, String fileId) {
    try {
      getDrive(driveAccount).files().delete(fileId).execute();
    } catch (GoogleJsonResponseException e) {
      handleResponseException(driveAccount, e);
    } catch (IOException e) {
      log.error("File with id : " + fileId + " could not be deleted.", e.getMessage());
    }
  }




  /**
   * resourceId is the spreadsheet id and optionalId an optional worksheet id. Each header column
   * becomes a text input keyed by the column hash, with the column index and title kept as
   * metadata.
   */
  @Override
  public List<InputDescriptor> getInputByResource(Account account, String resourceId, String optionalId){

    GoogleSheetsApi spreadsheetAPI = new GoogleSheetsApi(createCredential((GoogleDriveAccount) account));
    List<InputDescriptor> inputs = new ArrayList<>();
    WorksheetEntry worksheet;
    try {
      if (resourceId != null){
        worksheet = findWorksheetEntry(resourceId, optionalId, spreadsheetAPI,
                (GoogleDriveAccount) account);

        if (worksheet != null) {
          List<GoogleSheetsColumn> header = spreadsheetAPI.getHeader(worksheet);
          for (int i = 0; i < header.size(); i++) {
            GoogleSheetsColumn column = header.get(i);
            inputs.add(new InputDescriptor()
                    .metadata("columnindex", column.getColumnIndex())
                    .metadata("header", column.getColumnTitle())
                    .key(column.getHash())
                    .type(TextType.INSTANCE
                    ));
          }
        }
      }else{
        throw new BadRequestException("The request didn't match work or spreadsheet.");
      }

    }catch (GoogleException e){
      throw new ConflictException("Could not fetch header !",e);
    }
    return inputs;

  }

  /**
   * Without optionalId the first worksheet of the spreadsheet is used. If the spreadsheet is not
   * found, null is returned, so the caller asks for no header.
   */
  private WorksheetEntry findWorksheetEntry(String resourceId, String optionalId, GoogleSheetsApi spreadsheetAPI, GoogleDriveAccount
          account) throws GoogleException {
    SpreadsheetEntry spreadsheet;
    WorksheetEntry worksheet = null;
    try {
      if (optionalId == null) {
        spreadsheet = spreadsheetAPI.getSpreadSheetById(resourceId);
        if (spreadsheet != null) {
          //first sheet
          worksheet = spreadsheetAPI.getDefaultWorksheet(spreadsheet);
        }
      } else {
        //specific sheet
        worksheet = spreadsheetAPI.getWorksheetById(resourceId, optionalId);
      }
    } catch (GoogleException e) {
      handleAccountException(e,account);
    }
    return worksheet;
  }



  /**
   * Loads the client secrets and builds the OAuth flow once, lazily. Both fields are static, so
   * the first configured instance sets them for all instances. Loading failures are only logged,
   * which leaves flow null; every later call then tries again, and callers may then fail on the
   * null flow.
   */
  private void ensureInitialized() {
    if (flow == null) {
      if (googleSecretsLocation == null) {
        throw new RuntimeException("Google not configured properly");
      }
      java.io.File secretsJsonFile = new java.io.File(googleSecretsLocation);
      if (!secretsJsonFile.exists()) {
        throw new RuntimeException("Couldn't initialize Google Drive: Client secrets file '" + googleSecretsLocation
            + "' doesn't exist");
      }
      try {
        clientSecrets = GoogleClientSecrets.load(jsonFactory, new FileReader(secretsJsonFile));
        HttpTransport httpTransport = new NetHttpTransport();
        flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, SCOPES)
            .setAccessType("offline")
            .setApprovalPrompt("force")
            .setAuthorizationServerEncodedUrl(googleAuthorizeUrl)
            .setTokenServerUrl(new GenericUrl(googleTokenUrl))
            .build();
      } catch (Exception e) {
        log.error("Couldn't initialize Google Drive: " + e.getMessage(), e);
      }
    }
  }

  public File createFolder(String folderName, File parentFolder, GoogleDriveAccount googleDriveAccount) {
    // parentFolder must not be null; its id becomes the only parent of the new folder.
    ensureInitialized();

    File folder = new File();
    folder.setTitle(folderName);
    folder.setMimeType("application/vnd.google-apps.folder");
    folder.setParents(Arrays.asList(new ParentReference().setId(parentFolder.getId())));
    try {
      folder = getDrive(googleDriveAccount).files().insert(folder).execute();
      return folder;
    } catch (GoogleJsonResponseException e) {
      handleResponseException(googleDriveAccount, e);
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new RuntimeException("Problem while creating the folder " + folderName + " in Google Drive folder : " + parentFolder
              .getTitle() + " error=" + e.getMessage(), e);
    }
  }

  /**
   * Returns the folder with the given <code>folderName</code> within the given <code>parentFolder</code>.
   * 
   * @param folderName is the "title" of the folder being looked for
   * @param parentFolder is the parent of the <code>folderName</code>
   * @param googleDriveAccount
   * @return File object of the given <code>folderName</code> with its "id" and "title" populated, if not found a null
   *         object is being returned
   */
  public File getGDriveFolderByName(String folderName, File parentFolder, GoogleDriveAccount googleDriveAccount) {
    ensureInitialized();
    final String folderNameToRequest = cleanFileNameToQuery(folderName);
    File quriedGDriveFolder = null;
    // by default, search in root
    if (parentFolder == null) {
      parentFolder = new File();
      parentFolder.setId("root");
    }
    try {
      // filter folders by "title" and "parents"
      FileList fileList =
          getDrive(googleDriveAccount).files().list().setQ(
                  "title = '"
                      + folderNameToRequest
                      + "' and mimeType = 'application/vnd.google-apps.folder' and trashed=false and '"
                      + parentFolder.getId() + "' in parents").execute();
      if (!fileList.getItems().isEmpty()) {
        quriedGDriveFolder = fileList.getItems().get(0);
      }
      return quriedGDriveFolder;
    } catch (GoogleJsonResponseException e) {
      handleResponseException(googleDriveAccount, e);
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new RuntimeException("Problem while checking existence of folder " + folderName
              + " in Google Drive parent folder: " + parentFolder.getTitle() + "\n error:" + e.getMessage(), e);
    }
  }

  /*
   * Escapes backslashes and single quotes for use inside a quoted Drive query value.
   */
  private String cleanFileNameToQuery(String folderName) {
    final String backSlash = "\\\\";
    final String singleQuote = "'";
    // Must run before the quote step; reversing the order would turn "'" into "\\'", which closes
    // the quoted value early.
    folderName = folderName.replaceAll(backSlash, backSlash + backSlash);
    folderName = folderName.replaceAll(singleQuote, backSlash + singleQuote);
    return folderName;
  }

  /**
   * Gets a file list by a given fileName. The parentFolder defaults to the root folder if null, but the listing is
   * not restricted to it.
   * 
   * @param fileName
   * @param parentFolder
   * @param googleDriveAccount
   * @return list of files with this name.
   */
  public List<File> getGDriveFile(String fileName, File parentFolder, GoogleDriveAccount googleDriveAccount) {
    List<File> files = new ArrayList<>();
    ensureInitialized();
    // by default, search in root
    if (parentFolder == null) {
      parentFolder = new File();
      parentFolder.setId("root");
    }
    try {

      FileList list = getDrive(googleDriveAccount).files().list().execute();
      List<File> items = list.getItems();
      for (File item : items) {
        if (item.getTitle().equals(fileName)) {
          files.add(item);
        }
      }
      return files;

    } catch (GoogleJsonResponseException e) {
      handleResponseException(googleDriveAccount, e);
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new RuntimeException("Could not find File: " + e.getMessage(), e);
    }
  }

  /**
   * Gets a file object from google drive by its fild id, also directories.
   * 
   * @param folderId is the id of the file wanted.
   * @param googleDriveAccount Account credentials to open the google api.
   * @return GoogleFile Object otherwise an exception will be thrown.
   */
  public File getGDriveFileObjectById(String folderId, GoogleDriveAccount googleDriveAccount) {
    ensureInitialized();
    File file = null;
    try {
      file = getDrive(googleDriveAccount).files().get(folderId).execute();
      return file;
    } catch (GoogleJsonResponseException e) {
      handleResponseException(googleDriveAccount, e);
      throw new RuntimeException("Google drive problem: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new RuntimeException("Couldn't find file / folder with ID: " + folderId + " error:" + e.getMessage(), e);
    }
  }

  /**
   * Sends a "print/submit" (Google Cloud Print API) request.
   * 
   * @param printerId to be printed on
   * @param printJobTitle of the document to be printed
   * @param dbFile to be printed
   * @param copyAmount, if 0 or null, is interpreted as 1
   * @return GooglePrintJob when successful
   */
  public GooglePrintJob submitPrintJob(String printerId, String printJobTitle, GridFSDBFile dbFile, int copyAmount,
      GoogleDriveAccount account) {
    return submitPrintJob(printerId, printJobTitle, dbFile, copyAmount, account, null);
  }

  /**
   * Sends a "print/submit" (Google Cloud Print API) request.
   * 
   * @param printerId to be printed on
   * @param printJobTitle of the document to be printed
   * @param toBePrintedString text which should be printed
   * @param copyAmount, if 0 or null, is interpreted as 1
   * @return GooglePrintJob when successful
   */
  public GooglePrintJob submitPrintJob(String printerId, String printJobTitle, String toBePrintedString,
      int copyAmount, GoogleDriveAccount account) {
    return submitPrintJob(printerId, printJobTitle, toBePrintedString, copyAmount, account, null);
  }

  /**
   * Sends a "print/submit" (Google Cloud Print API) request for a text.
   * 
   * @see #submitPrintJob(String, String, GridFSDBFile, int, GoogleDriveAccount)
   */
  public GooglePrintJob submitPrintJob(String printerId, String printJobTitle, String toBePrintedString,
      int copyAmount,
      GoogleDriveAccount googleAccount, GoogleCloudPrintEvent event) {
    return submitPrintJob(printerId, printJobTitle, toBePrintedString, null, copyAmount, googleAccount, event);
  }

  /**
   * Sends a "print/submit" (Google Cloud Print API) request for a stored file.
   * 
   * @see #submitPrintJob(String, String, GridFSDBFile, int, GoogleDriveAccount)
   */
  public GooglePrintJob submitPrintJob(String printerId, String printJobTitle, GridFSDBFile toBePrintedDocument,
      int copyAmount,
      GoogleDriveAccount googleAccount, GoogleCloudPrintEvent event) {
    return submitPrintJob(printerId, printJobTitle, null, toBePrintedDocument, copyAmount, googleAccount, event);
  }

  /*
   * Sends a "print/submit" (Google Cloud Print API) request.
   */
  @SuppressWarnings("synthetic-access")
  private GooglePrintJob submitPrintJob(String printerId, String printJobTitle, String stringToBePrinted,
      GridFSDBFile documentToBePrinted, int copyAmount, GoogleDriveAccount googleAccount,
      GoogleCloudPrintEvent event) {
    String cloudJobTicket = prepareCloudJobTicket(copyAmount);
    Request request = Request.Post(googleCloudPrintUrl + "/submit");
    final MultipartEntityBuilder builder = MultipartEntityBuilder.create().addPart("printerid",
        new StringBody(printerId, TEXT_PLAIN))
        .addPart("title", new StringBody(printJobTitle, TEXT_PLAIN))
        .addPart("ticket", new StringBody(cloudJobTicket, TEXT_PLAIN));
    if (stringToBePrinted != null) {
      builder.addPart("content", new StringBody(stringToBePrinted.toString(), TEXT_PLAIN))
          .addPart("contentType", new StringBody("text/plain", TEXT_PLAIN));
    } else if (documentToBePrinted != null) {
      builder.addPart("content", new InputStreamBody(documentToBePrinted.getInputStream(),
          ContentType.parse(documentToBePrinted.getContentType()), documentToBePrinted.getFilename()))
          .addPart("contentType", new StringBody(documentToBePrinted.getContentType(), TEXT_PLAIN));
    }
    request.body(builder.build());
    GoogleCloudPrinterResponse printResponse = executePrintAPIRequest(request, googleAccount);
    // A 200 response can still report failure in its body, which is turned into ForbiddenException
    // here.
    if (printResponse.isSuccess()) {
      GooglePrintJob printJob = printResponse.getPrintJob();
      printJob.setTitle(printJobTitle);
      return printJob;
    } else {
      log.error("Google Cloud Print problem (code " + printResponse.getErrorCode() + "): "
          + printResponse.getMessage());
      throw new ForbiddenException("Couldn't print \"" + printJobTitle + "\": " + printResponse.getMessage());
    }
  }

  /**
   * The ticket asks for copies only when copyAmount is above 1. Zero, negative and 1 all send an
   * empty print section, so the printer's default of one copy applies. Example: 3 gives {"copies":
   * {"copies": 3}}.
   */
  private String prepareCloudJobTicket(int copyAmount) {
    String cloudJobTicket = "{\"version\": \"1.0\", \"print\": {} }";
    if (copyAmount > 1) {
      cloudJobTicket = "{\"version\": \"1.0\", \"print\": {\"copies\": {\"copies\": " + copyAmount + "}} }";
    }
    return cloudJobTicket;
  }

  /**
   * Sends a "printer" (Google Cloud Print API) request.
   */
  public GoogleCloudPrinterResponse getPrinterSettings(String printerId, GoogleDriveAccount googleAccount) {
    return getPrinterSettings(printerId, googleAccount, null);
  }

  /**
   * Sends a "printer" (Google Cloud Print API) request.
   */
  public GoogleCloudPrinterResponse getPrinterSettings(String printerId, GoogleDriveAccount googleAccount,
      GoogleCloudPrintEvent event) {
    log.debug("Searching for print device settings with printerID=");
    Request request = Request.Get(googleCloudPrintUrl + "/printer?printerid=" + printerId);
    return executePrintAPIRequest(request, googleAccount);
  }

  /**
   * Sends a "search" (Google Cloud Print API) request.
   */
  public HashMap<String, GoogleCloudPrinter> getPrinters(GoogleDriveAccount googleAccount) {
    return getPrinters(googleAccount, null);
  }

  /**
   * Sends a "search" (Google Cloud Print API) request.
   */
  public HashMap<String, GoogleCloudPrinter> getPrinters(GoogleDriveAccount googleAccount, GoogleCloudPrintEvent event) {
    Request request = Request.Get(googleCloudPrintUrl + "/search");
    GoogleCloudPrinterResponse response = executePrintAPIRequest(request, googleAccount);
    HashMap<String, GoogleCloudPrinter> printersMap = new HashMap<>();
    if (response.getPrinters() != null) {
      for (GoogleCloudPrinter printer : response.getPrinters()) {
        printersMap.put(printer.getId(), printer);
      }
    }
    return printersMap;
  }

  /**
   * Asks the tokeninfo endpoint whether the stored access token is still valid. A 400 triggers a
   * refresh through a Credential, whose listener writes the new token back into the account. Any
   * other non-200 status, or an I/O failure, throws InternalServerException.
   */
  private void validateAccessToken(GoogleDriveAccount account) {
    // check for valid access token and refresh if necessary
    Request get = Request.Get(googleApiUrl + "oauth2/v1/tokeninfo?access_token="
        + account.getAccessToken());
    try {
      HttpResponse response = get.execute().returnResponse();
      if (response.getStatusLine().getStatusCode() == 400) { // token is expired or invalid
        Credential credential = createCredential(account); // refreshing the access token is only possible by creating a
                                                           // google drive credential
        credential.refreshToken();
      } else if (response.getStatusLine().getStatusCode() != 200) {
        log.error("Unknown error while validating Google access token: "
            + IOUtils.toString(response.getEntity().getContent()));
        throw new InternalServerException("Couldn't access Google account.");
      }
    } catch (IOException e) {
      log.error("Unknown error while validating Google access token.");
      throw new InternalServerException("Couldn't access Google account.", e);
    }
  }

  /*
   * Executes a Google Cloud Print API request.
   */
  private GoogleCloudPrinterResponse executePrintAPIRequest(Request request, GoogleDriveAccount account) {
    validateAccessToken(account);
    request.addHeader("Authorization", "OAuth " + account.getAccessToken());
    request.addHeader("Accept", "application/json; charset=utf-8");
    try {
      HttpResponse response = request.execute().returnResponse();
      String content = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
      log.debug("API response: " + content);
      int status = response.getStatusLine().getStatusCode();
      // 401 and 403 flag the account for re-authorisation before throwing. Any other non-200
      // status throws without flagging.
      if (status == 401 || status == 403) {
        log.error("Google account needs authorization (status " + status + ": " + content);
        accountStore.needsAuthorization(account);
        throw new ConflictException(String.format("Google Drive account cannot be accessed. A user interaction is "
            + "required to authorise the %s application.", "Sample App"));
      } else if (status != 200) {
        throw new InternalServerException("Google Cloud Print problem (status " + status + ": "
            + content);
      }
      return Json.toObject(content, GoogleCloudPrinterResponse.class);
    } catch (IOException e) {
      throw new InternalServerException("Google Cloud Print problem: " + e.getMessage(), e);
    }
  }

  /**
   * Handle GoogleException appropriately, the account is flagged in case the authorization is no longer valid.
   * 
   * @param account
   * @throws GoogleException
   */
  private void handleAccountException(GoogleException exception, GoogleDriveAccount account) throws GoogleException {
    if (exception instanceof GoogleAuthorizationException) {
      log.error("Google authorization expired for account (" + account.getId() + "): ", exception.getErrorMessage(), exception);
      accountStore.needsAuthorization(account);
    }
    throw exception;
  }

  //----------------------------------------
  // Calendar related methods
  //----------------------------------------


  private Calendar getCalendarClient(GoogleDriveAccount account) {
    return new Calendar.Builder(httpTransport, jsonFactory, createCredential(account)).setRootUrl(googleApiUrl).setApplicationName("sampleapp").build();
  }


  /**
   * Retrieve all calendars of the user.
   *
   * @param account google drive account credentials.
   * @return a list of google calendars.
   * @throws GoogleException can be thrown in case the google access to the calendars is no longer valid.
   */
  public List<CalendarListEntry> getCalendars(GoogleDriveAccount account) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(account);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    try {
      return api.getCalendarList(calendarClient);
    } catch (GoogleException e) {
      handleAccountException(e, account);
      return null;
    }
  }

  /**
   * Returns references to all calendars that the user is allowed to write to.
   * 
   * @param account
   * @return calendar references
   * @throws GoogleException
   */
  private List<Reference> getCalendarReferences(Account account) throws GoogleException {
    GoogleDriveAccount googleAccount = (GoogleDriveAccount) account;
    List<Reference> references = new ArrayList<>();
    List<CalendarListEntry> writableCalendars = null;
    try {
      writableCalendars = getWritableCalendars(googleAccount);
      for (CalendarListEntry writableCalendar : writableCalendars) {
        references.add(buildCalendarReference(writableCalendar, account));
      }
    } catch (GoogleException e) {
      handleAccountException(e, googleAccount);
    }

    return references;
  }
  
  
  private Reference buildCalendarReference(CalendarListEntry calendar, Account account) {
    String id = calendar.getId();
    String summary = calendar.getSummary();
    String description = calendar.getDescription();

    Map<String, Object> referenceContent = new HashMap<>();
    referenceContent.put("id", id);
    referenceContent.put("summary", summary);
    referenceContent.put("description", description);
    return new Reference().setObjectId(buildObjectId(account).put("id", id).get()).setObject(referenceContent);
  }

  /**
   * All calendars for which the owner has authorized the application to make changes.
   * 
   * @param account google calendar account credentials.
   * @return an empty list if the calendar writer role is not specified for any of the calendars.
   * @throws GoogleException can be thrown in case the google access to the calendars is no longer valid.
   */
  public List<CalendarListEntry> getWritableCalendars(GoogleDriveAccount account) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(account);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    return api.getWritableCalendarList(calendarClient);
  }

  /**
   * Removes an event from a calendar.
   */
  public void removeEventById(GoogleDriveAccount googleAccount, String eventId, String calendarId) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(googleAccount);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    try {
      api.removeEvent(calendarClient, calendarId, eventId);
    } catch (GoogleException e) {
      handleAccountException(e, googleAccount);
    }
  }

  /**
   * Retrieve all google events from a specific calendar.
   *
   * @param googleAccount google credentials.
   * @param calendarId the google calendar id to which a handle is wanted.
   * @return A list of related google calendar events can be empty for never accessed or empty calendars.
   * @throws GoogleException will be thrown if the calendar access with the account is no longer allowed.
   */
  public List<Event> getEventsFromCalendar(GoogleDriveAccount googleAccount, String calendarId) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(googleAccount);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    try {
      return api.getEventsFromCalendar(calendarId, calendarClient);
    } catch (GoogleException e) {
      handleAccountException(e, googleAccount);
      return null;
    }
  }

  /**
   * Retrieve calendar events for a given calendar.
   *
   * @param googleAccount google credentials.
   * @param entry the calendar to which a handle is wanted.
   * @return A list of related google calendar events can be empty for never accessed or empty calendars.
   * @throws GoogleException
   */
  public List<Event> getEventsFromCalendar(GoogleDriveAccount googleAccount, CalendarListEntry entry) throws GoogleException {
    // The inner call already handles and rethrows, so this catch runs handleAccountException a
    // second time on the same exception.
    try {
      return getEventsFromCalendar(googleAccount, entry.getId());
    } catch (GoogleException e) {
      handleAccountException(e, googleAccount);
      return null;
    }
  }

  /**
   * Add an event to a calendar.
   *
   * @param account google account credentials.
   * @param calendarId the calendar id to which a handle is wanted.
   * @param event a google event object which will be created in the calendar.
   * @return the created event.
   * @throws GoogleException will be thrown if the calendar access with the account is no longer allowed.
   */
  public Event addEventToCalendar(GoogleDriveAccount account, String calendarId, Event event) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(account);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    // A null event returns null without calling Google.
    if (event != null) {
      try {
        return api.addEventToCalendar(event, calendarId, calendarClient);
      } catch (GoogleException e) {
        handleAccountException(e, account);
        return null;
      }
    }

    return null;
  }

  /**
   * Retrieve calendar entry with id primary, to get it independent calendar id, which might contain @ and ! symbols.
   *
   * @param account google calendar account information.
   * @return a google calendar entry.
   * @throws GoogleException can be thrown if the access is not allowed with the account credentials.
   */
  public CalendarListEntry getPrimaryCalendar(GoogleDriveAccount account) throws GoogleException {
    ensureInitialized();
    Calendar calendarClient = createCalendarClient(account);

    GoogleCalendarAPI api = new GoogleCalendarAPI();
    try {
      return api.getPrimaryCalendar(calendarClient);
    } catch (GoogleException e) {
      handleAccountException(e, account);
      return null;
    }
  }

  private Calendar createCalendarClient(GoogleDriveAccount account) {
    return getCalendarClient(account);
  }
}
