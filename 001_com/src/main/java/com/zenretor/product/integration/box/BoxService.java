/*
 * Connects the application to Box accounts over OAuth and uses them to browse folders, upload
 * files and manage folders. brew must run first, because it loads the client credentials and
 * endpoint hosts that every later call reads. createAccount and updateAccount exchange an
 * authorization code for tokens, and the other operations open connections through
 * createBoxConnection, whose listener stores refreshed tokens in accountStore or flags the account
 * for reauthorization. Box error bodies are read by parseError, and handleAPIException turns them
 * into the application's exceptions. File and folder names pass through cleanFileName before they
 * reach Box.
 */
package com.zenretor.product.integration.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIConnectionListener;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.box.sdk.BoxUser;
import com.zenretor.Configuration;
import com.zenretor.controllers.model.ReferenceFilter;
import com.zenretor.model.Link;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Reference;
import com.zenretor.model.service.Service;
import com.zenretor.product.integration.box.activities.BoxFileUpload;
import com.zenretor.product.types.FileIdType;
import com.zenretor.rest.UrlEncoding;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.Json;
import com.zenretor.util.Maps;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.ConflictException;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxService extends Service {

  private static Logger LOG = LoggerFactory.getLogger(BoxService.class);

  public static String SERVICE_KEY = "box";

  /**
   * Left null when the configuration has no value, so isProperlyConfigured reports false until
   * both credentials are present.
   */
  public String clientId;
  public String clientSecret;

  private Configuration configuration;
  private String authorizeUrl, apiUrl, uploadUrl;

  /**
   * Upper length limit that cleanFileName enforces on every name it returns.
   */
  private static final int FILENAME_LENGTH = 255;
  /**
   * Returned by cleanFileName when the input is null, empty, "." or "..", or when stripping leaves
   * nothing.
   */
  private static final String DEFAULT_FILENAME = "Unnamed";

  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);

    this.configuration = brewery.get(Configuration.class);
    this.clientId = configuration.getNonEmptyStringOrNull("zenretor.box.client.id");
    this.clientSecret = configuration.getNonEmptyStringOrNull("zenretor.box.client.secret");
    this.authorizeUrl = configuration.getString("zenretor.box.authorize.url", "https://www.box.com/api/oauth2/authorize");
    this.apiUrl = configuration.getString("zenretor.box.api.url", "https://api.box.com");
    this.uploadUrl = configuration.getString("zenretor.box.upload.url", "https://upload.box.com/api");
  }

  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  @Override
  public String getName() {
    return I18nUtil.i18n("Box");
  }

  @Override
  public String getDescription() {
    return I18nUtil.i18n("Upload or download files from your Box account.");
  }

  @Override
  public String getIcon() {
    return "box";
  }

  @Override
  public String getFeature() {
    return "Service.Box";
  }

  @Override
  public Integer getOrderingIndex() {
    return 2;
  }

  @Override
  public boolean isProperlyConfigured() {
    return clientId != null && clientSecret != null;
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    // Declares one action, boxFileUpload, whose single input fileIds is a list of file ids.
    return ImmutableList.of(new ActivityDescriptor()
            .key("boxFileUpload")
            .name(BoxFileUpload.getActivityName())
            .description(I18nUtil.i18n("Uploads files to a folder in your Box account."))
            .isCore()
            .icon("box")
            .mixin("ServiceAction")
            .mixin("FileUpload")
            .feature("Service.Box")
            .inputDescriptor(new InputDescriptor()
                    .key("fileIds")
                    .name(I18nUtil.i18n("Files to upload"))
                    .type(new ListType(FileIdType.INSTANCE))
            )
    );
  }

  /**
   * Builds the Box OAuth authorization URL; a known account e-mail is passed as login hint.
   */
  @Override
  public String getOauthStartRedirectUrl(User actor, Organization organization, Account account, String state) {

    // A known account's e-mail is sent as the box_login hint so the user signs in as the same Box
    // user; new accounts have no hint.
    String email = null;
    if (account != null) {
      email = ((BoxAccount) account).getEmail();
    }

    // Only state and the e-mail are URL-encoded; the client id and callback URL are appended as
    // they are.
    return authorizeUrl + "?"
            + "response_type=code"
            + "&client_id=" + clientId
            + "&redirect_uri=" + getOauthCallbackUrl(configuration)
            + "&state=" + UrlEncoding.encodeQueryString(state)
            + ((email != null) ? "&box_login=" + UrlEncoding.encodeQueryString(email) : "");
  }

  @Override
  public Account createAccount(User user, String code) {
    // The code is exchanged for tokens; the expiration is set locally to one hour from now, not
    // read from the response.
    BoxAPIConnection api = connect(new BoxAPIConnection(clientId, clientSecret));
    api.authenticate(code);
    BoxUser boxUser = BoxUser.getCurrentUser(api);

    // the Box login is the user's e-mail address
    String email = boxUser.getInfo().getLogin();

    return new BoxAccount()
            .refreshToken(api.getRefreshToken())
            .accessToken(api.getAccessToken())
            .email(email)
            .accessTokenExpiration(LocalDateTime.now().plusHours(1))
            .serviceKey(SERVICE_KEY)
            .userId(user.id);
  }

  @Override
  public Account updateAccount(ObjectId accountId, User user, String code) {
    // Returns null, without calling Box, when the account is missing, the user is null, the
    // account belongs to another user or it is not a Box account.
    Account account = accountStore.findById(accountId);
    if (account == null || user == null || !user.id.equals(account.getUserId())) {
      return null;
    }
    if (!getKey().equals(account.getServiceKey())) {
      return null;
    }

    try {
      BoxAPIConnection api = connect(new BoxAPIConnection(clientId, clientSecret));
      api.authenticate(code);
      // The listener is attached after authenticate, so later refreshes on this connection are
      // saved to accountStore; this method itself does not save the updated account.
      api.addListener(createConnectionListener((BoxAccount) account));
      BoxUser boxUser = BoxUser.getCurrentUser(api);
      String email = boxUser.getInfo().getLogin();

      ((BoxAccount) account)
              .accessToken(api.getAccessToken())
              .refreshToken(api.getRefreshToken())
              .email(email)
              .accessTokenExpiration(LocalDateTime.now().plusHours(1));

      return account;

    } catch (Exception e) {
      LOG.error("Couldn't update Box.com account (" + account.getId() + ").", e);
      throw new InternalServerException(e.getMessage(), e);
    }
  }

  /** Points the connection at the configured Box hosts. */
  private BoxAPIConnection connect(BoxAPIConnection api) {
    // Replaces the SDK's default endpoints with the configured hosts, so token, API and upload
    // requests all go to the apiUrl and uploadUrl set in brew.
    api.setTokenURL(apiUrl + "/oauth2/token");
    api.setBaseURL(apiUrl + "/2.0/");
    api.setBaseUploadURL(uploadUrl + "/2.0/");
    return api;
  }

  /**
   * A new {@link BoxAPIConnection} with {@link BoxAPIConnectionListener} that refresh tokens and save them into the {@link AccountStore}
   * will be created.
   */
  protected BoxAPIConnection createBoxConnection(BoxAccount account) {
    // Reuses the account's stored tokens; when the SDK refreshes them, the attached listener
    // writes the new pair back.
    BoxAPIConnection api = connect(new BoxAPIConnection(clientId, clientSecret, account.getAccessToken(), account.getRefreshToken()));
    api.addListener(createConnectionListener(account));

    return api;
  }

  /**
   * Listener that refresh tokens and save them into the {@link AccountStore}.
   */
  protected BoxAPIConnectionListener createConnectionListener(BoxAccount account) {
    return new BoxAPIConnectionListener() {
      @Override
      public void onRefresh(BoxAPIConnection boxAPIConnection) {
        // The account is saved on every refresh, so the stored tokens stay in step with the
        // connection.
        account.accessToken(boxAPIConnection.getAccessToken());
        if (boxAPIConnection.getRefreshToken() != null) {
          // if new refresh token is not provided (null), keep using previous token
          account.refreshToken(boxAPIConnection.getRefreshToken());
        }
        accountStore.saveAccount(account);
      }

      @Override
      public void onError(BoxAPIConnection boxAPIConnection, BoxAPIException e) {
        // The error body is parsed only when it looks like a JSON object; a body that won't parse
        // is logged and leaves errorCode null.
        String errorCode = null;
        if (e.getResponse() != null && e.getResponse().startsWith("{")) {
          JsonNode responseNode = null;
          try {
            responseNode = Json.toObject(e.getResponse(), JsonNode.class);
          } catch (Exception e2) {
            LOG.error("Couldn't parse box.com OAuth error response.", e2);
          }

          if (responseNode != null && responseNode.has("error")) {
            errorCode = responseNode.get("error").textValue();
          }
        }
        // For example, a 400 with {"error":"invalid_grant"} marks the account as needing
        // authorization and is logged at info level; any other failure is logged as an error.
        if ((e.getResponseCode() == 400 && ("invalid_grant".equals(errorCode) || "invalid_request".equals(errorCode)))
                || (e.getResponseCode() == 401 && ("invalid_token".equals(errorCode)))
                || (e.getResponseCode() == 403 && "insufficient_scope".equals(errorCode))) {

          accountStore.needsAuthorization(account);
          LOG.info("Box.com account (" + account.getId() + ") needs to be reauthorised: " + e.getResponse(), e);

        } else {
          LOG.error("Couldn't refresh the box.com access token for account (" + account.getId() + "): " + e.getResponse(), e);
        }

        // Thrown on every path, so a failed refresh always reaches the caller as a
        // ConflictException.
        throw new ConflictException(
                String.format("Box.com account cannot be accessed. A user interaction is required to authorise the %s application.",
                        "Orbital Tasks"),
                e
        );
      }
    };
  }

  /*
   * Top folder has ID = 0
   */
  @Override
  public List<Reference> getReferences(Account account, ReferenceFilter filter) {

    BoxAccount boxAccount = (BoxAccount) account;

    try {
      // Thrown inside the try but not caught by its catch clauses, so it reaches the caller
      // unchanged.
      if (filter == null) {
        throw new BadRequestException("filter must not be null");
      }

      Boolean parentLookup = false;
      String folderId;
      // pathTo takes precedence over parent: with pathTo the result is the folder's ancestors
      // followed by the folder itself; otherwise it is the folder's direct subfolders.
      if (StringUtils.isNotEmpty(filter.pathTo)) {
        parentLookup = true;
        folderId = filter.pathTo;
      }
      else {
        folderId = filter.parent;
      }
      // Turns "root" into "0" and throws NumberFormatException for non-numeric ids, which the
      // catch below reports as a BadRequestException.
      folderId = validateFolderId(folderId);

      List<Reference> references = new ArrayList<>();

      BoxAPIConnection api = createBoxConnection(boxAccount);
      BoxFolder folder = new BoxFolder(api, folderId);

      if (parentLookup) {
        references = getParents(folder, references, boxAccount);
        references.add(folderInfoToReference(folder.getInfo(), boxAccount));
      }
      else {
        references = getChildren(folder, filter, references, boxAccount);
      }

      return references;

    } catch (NumberFormatException e) {
      throw new BadRequestException("folder-ids must be numeric or \"root\"");
    } catch (BoxAPIException e) {
      handleAPIException(boxAccount, e);
    }
    // Not reached in practice, since handleAPIException throws on every path.
    return null;
  }

  private List<Reference> getParents(BoxFolder folder, List<Reference> references, BoxAccount boxAccount) {
    // Uses the path collection from the folder's info, which holds its ancestors but not the
    // folder itself; getReferences appends that afterwards.
    for (BoxFolder.Info info : folder.getInfo().getPathCollection()) {
      Reference reference = folderInfoToReference(info, boxAccount);
      references.add(reference);
    }
    return references;
  }

  private List<Reference> getChildren(BoxFolder folder, ReferenceFilter filter,
                                      List<Reference> references, BoxAccount boxAccount) {
    // Files are skipped, so the result holds only subfolders.
    for (BoxItem.Info info : folder.getChildren()) {

      if (info instanceof BoxFolder.Info) {
        references.add(folderInfoToReference((BoxFolder.Info) info, boxAccount));
      }
    }
    return references;
  }

  private Reference folderInfoToReference(BoxFolder.Info folderInfo, BoxAccount account) {
    Map<String,Object> folderObject = getBoxFolderTypeObjectMap(folderInfo);

    // The folder's Box id is added to the object id map returned by buildObjectId for this
    // account.
    Map<String, Object> objectId = buildObjectId(account).put("id", folderInfo.getID()).get();

    return new Reference()
            .setObjectId(objectId)
            .setObject(folderObject);
  }

  /**
   * Maps the Box folder fields used for display into a plain map.
   */
  private Map<String, Object> getBoxFolderTypeObjectMap(BoxFolder.Info folderInfo) {
    return Maps.<String, Object> hashMap(String.class, Object.class)
        .putOpt("id", folderInfo.getID())
        .putOpt("title", folderInfo.getName())
        .get();
  }

  /**
   * @param folderId the id of BoxFolder
   * @return returns folderId or throw {@link BadRequestException}
   */
  public String validateFolderId(String folderId) {
    // A null or empty id fails with a BadRequestException before any parsing.
    if (StringUtils.isEmpty(folderId)) {
      throw new BadRequestException("folder must be set");
    }
    // "root" maps to the Box root folder id 0

    folderId = "root".equalsIgnoreCase(folderId) ? "0" : folderId;
    Long.parseLong(folderId);
    return folderId;
  }

  /**
   * Uploads a File to the given BoxFolder
   */
  public Link uploadFile(BoxAccount boxAccount, String folderId, String fileName, String contentType,
                                InputStream inputStream) {
    // Records whether canUpload passed, so that only a name conflict found by that preflight check
    // leads to a retry.
    boolean checkExecuted = false;
    try {
      BoxAPIConnection api = createBoxConnection(boxAccount);
      BoxFolder folder = new BoxFolder(api, folderId);

      // The name is cleaned before the preflight so that canUpload and uploadFile check and use
      // the same name.
      fileName = cleanFileName(fileName);

      int size = inputStream.available();

      folder.canUpload(fileName, size);
      checkExecuted = true;

      BoxFile.Info fileInfo = folder.uploadFile(inputStream, fileName);
      // Creates an open shared link and returns its download URL, or null for the URL if no link
      // comes back.
      BoxSharedLink sharedLink = fileInfo.getResource().createSharedLink(BoxSharedLink.Access.OPEN, null, null);
      return new Link(fileInfo.getName(), sharedLink != null ? sharedLink.getDownloadURL() : null, contentType);

    } catch (BoxAPIException e) {
      // A body that can't be parsed becomes an InternalServerException right away.
      BoxAPIErrorResponse error = parseError(e);
      if (error == null) {
        throw new InternalServerException("Box communication error: " + e.getResponse(), e);
      }

      // A 409 with item_name_in_use from the preflight retries with the name suffixed by the
      // current milliseconds; the same error after the preflight falls through to
      // handleAPIException.
      if (!checkExecuted && error.status == 409 && "item_name_in_use".equals(error.code)) {
        // name already taken: retry with a timestamp-suffixed file name
        return uploadFile(boxAccount, folderId, createConflictFreeFileName(fileName), contentType, inputStream);
      }

      handleAPIException(boxAccount, e);
    } catch (Exception e) {
      // Exceptions thrown from the BoxAPIException clause above are not caught here, because
      // sibling catch clauses don't catch each other's exceptions; only other failures are wrapped
      // in RuntimeException.
      throw new RuntimeException(e.getMessage(), e);
    }
    return null;
  }

  /**
   * Retrieves a {@link BoxFolder} in the given parent by name or creates it.
   */
  public BoxFolder createFolderIfNotExists(BoxAccount boxAccount, String parentId, String folderName) {
    BoxAPIConnection api = createBoxConnection(boxAccount);
    BoxFolder parent = new BoxFolder(api, parentId);

    // Check if the folder exists
    String cleanedName = cleanFileName(folderName);
    // Each call lists all the parent's children and returns the first one whose name matches.
    Iterable<BoxItem.Info> children = parent.getChildren();
    for (BoxItem.Info child : children) {
      // Matches the cleaned name, the same name a new folder gets below.
      if (child.getName().equals(cleanedName)) {
        BoxFolder folder = (BoxFolder) child.getResource();
        return folder;
      }
    }

    // Create the folder
    folderName = cleanFileName(folderName);
    // The new folder gets the same cleaned name the search above compared against, so a later call
    // with the same raw name finds it instead of creating a duplicate.
    BoxFolder folder = parent.createFolder(folderName).getResource();
    return folder;
  }

  /**
   * Deletes a {@link BoxFolder} in the given parent.
   */
  public void deleteFolderRecursively(BoxAccount boxAccount, String parentId, String folderName){
    BoxAPIConnection apiConnection = createBoxConnection(boxAccount);
    BoxFolder parent = new BoxFolder(apiConnection, parentId);
    Iterable<BoxItem.Info> children = parent.getChildren();
    // Compares the raw name, not a cleaned one, and deletes each matching child folder together
    // with its contents; files with that name are left alone.
    for (BoxItem.Info child : children) {
      if((child.getName().equals(folderName)) && (child.getResource() instanceof BoxFolder)) {
        ((BoxFolder) child.getResource()).delete(true);
      }
    }
  }

  /**
   * Checks if a {@link BoxFolder} in the given parent exists.
   */
  public boolean checkIfFolderExists(BoxAccount boxAccount, String parentId, String folderName){
    BoxAPIConnection apiConnection = createBoxConnection(boxAccount);
    BoxFolder parent = new BoxFolder(apiConnection, parentId);
    Iterable<BoxItem.Info> children = parent.getChildren();
    // Any child with exactly this name counts, whether it is a folder or a file.
    for (BoxItem.Info child : children) {
      if(child.getName().equals(folderName)){
        return true;
      }
    }
    return false;
  }

  /**
   * Appends the current timestamp in milliseconds to the base name of {@code fileName}, keeping the
   * extension, and sanitizes the result (see {@link #cleanFileName(String)}).
   */
  public String createConflictFreeFileName(String fileName) {
    // For example, "a.txt" with a timestamp of 12345 ms becomes "a_12345.txt"; the length limit is
    // applied to the base name so the suffix and extension survive.
    String addition = "_" + LocalDateTime.now().toDateTime().getMillis();
    return cleanFileName(fileName, addition, FILENAME_LENGTH);
  }

  public String cleanFileName(String fileName) {
    return cleanFileName(fileName, null, FILENAME_LENGTH);
  }

  /**
   * <p>
   * Sanitizes file name by {@link #stripUnsupportedCharacters(String)}, disallowing "", "." and ".." and limiting
   * to {@code maxLength}, however ensuring that extensions stay.
   * </p>
   * <p>
   * If {@code addition} is provided, it ensures that the final file name also includes {@code addition}.
   * </p>
   *
   */
  private String cleanFileName(String fileName, String addition, int maxLength) {

    // Checked before trimming, so only these exact inputs return the default at this point.
    if (fileName == null || fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
      return DEFAULT_FILENAME;
    }
    fileName = fileName.trim();
    fileName = stripUnsupportedCharacters(fileName);

    // Names within the limit with no addition skip the splitting and are returned as they are
    // after stripping.
    if (fileName.length() > maxLength || addition != null) {

      String baseName = FilenameUtils.getBaseName(fileName);
      String extension = FilenameUtils.getExtension(fileName);
      // For example, a 300-character base with ".txt" gives 255 - 4 = 251, so the result is 251
      // characters plus ".txt", exactly 255; with "_12345" added it would be 245.
      int maxBaseNameLength = maxLength - (StringUtils.isEmpty(extension) ? 0 : extension.length() + 1) - (addition != null ? addition.length() : 0);

      if (baseName.length() > maxBaseNameLength) {
        // substring ensuring that extension is preceded by the baseName
        baseName = baseName.substring(0, maxBaseNameLength);
      }

      if (addition != null) {
        // The dot is added only when there is an extension, so "README" with "_12345" becomes
        // "README_12345".
        fileName = baseName + addition + (StringUtils.isEmpty(extension) ? "" : ".") + extension;
      }
      else {
        fileName = baseName + (StringUtils.isEmpty(extension) ? "" : ".") + extension;
      }
    }
    // A name that was only whitespace or stripped characters ends up empty here and falls back to
    // DEFAULT_FILENAME.
    if (fileName.isEmpty() == false) {
      return fileName;
    }
    return DEFAULT_FILENAME;
  }

  /**
   * Strips out control characters (below U+0020) as well as "/" and "\", which Box does not allow.
   */
  private String stripUnsupportedCharacters(String original) {
    if (original == null) {
      return null;
    } else {
      StringBuilder sb = new StringBuilder(original.length());
      // Walks the string by code point so a surrogate pair is kept or dropped as a whole; 92 is
      // "\" and 47 is "/".
      for (int j = 0; j < original.length();) {
        int ch = original.codePointAt(j);
        if (ch >= 32 && ch != 92 && ch != 47) {
          sb.appendCodePoint(ch);
        }
        j += Character.charCount(ch);
      }
      return sb.toString();
    }
  }

  protected void handleAPIException(BoxAccount account, BoxAPIException e) {
    // Logs and then always throws: an unparseable body becomes an InternalServerException, and
    // anything else goes to the mapping below.
    LOG.error("Box communication error for account (" + account.getId() + "): " + e.getResponse(), e);
    BoxAPIErrorResponse error = parseError(e);
    if (error == null) {
      throw new InternalServerException("Box communication error: " + e.getResponse(), e);
    }
    handleAPIException(account, error, e);
  }

  protected void handleAPIException(BoxAccount account, BoxAPIErrorResponse error, BoxAPIException e) {
    // A 401, or a 403 for insufficient permissions, flags the account for reauthorization before
    // the ConflictException is thrown.
    if (error.status == 401 || (error.status == 403 && "access_denied_insufficient_permissions".equals(error.code))) {
      accountStore.needsAuthorization(account);
      throw new ConflictException(
              String.format("Box.com account cannot be accessed. A user interaction is required to authorise the %s application.",
                      "Orbital Tasks")
              , e);
    }

    else if (error.status == 403 && "storage_limit_exceeded".equals(error.code)) {
      throw new ForbiddenException("The storage limit of your Box.com has been exceeded.", e);

    }
    else if (error.status == 403 && "file_size_limit_exceeded".equals(error.code)) {
      throw new ForbiddenException("The file was too big to upload to Box.com.", e);
    }

    else if (error.status == 404) {
      // Thrown without the Box exception as its cause, unlike the other branches.
      throw new NotFoundException("Box item not found.");

    }
    else {
      // Any status or code not matched above, such as a 409 after the upload preflight, ends here.
      throw new InternalServerException("Box communication error: " + e.getResponse(), e);
    }
  }

  /**
   * Holds the fields of a Box error body; unknown properties are ignored, so extra fields in the
   * JSON don't make parsing fail.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class BoxAPIErrorResponse {
    public String type;
    public int status;
    public String code;
    @JsonProperty("help_url")
    public String helpUrl;
    public String message;
    @JsonProperty("request_id")
    public String requestId;
  }

  public static BoxAPIErrorResponse parseError(BoxAPIException e) {
    // Returns null for a null exception, a null body or a body that won't parse; callers treat
    // null as a generic communication error.
    if (e == null || e.getResponse() == null) {
      return null;
    }
    try {
      return Json.toObject(e.getResponse(), BoxAPIErrorResponse.class);
    } catch (Exception e2) {
      LOG.error("Couldn't parse Box.com API error response.", e2);
    }

    return null;
  }
}
