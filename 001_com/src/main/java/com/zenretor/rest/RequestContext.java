/*
 * Holds the state of one REST request: the servlet request and response, the parsed path and API
 * version, the authenticated user, organization or script token, the locale, the time zone and a
 * lazily created cache. Each thread sees its active context through a ThreadLocal. open saves
 * whatever context was current as the outer one and installs this one, and close restores it, so
 * contexts nest like a stack. The static initialize must run before any authentication or close
 * call, because the stores it sets are static. The static cache helpers always act on the calling
 * thread's current context.
 */
package com.zenretor.rest;

import ch.qos.logback.classic.spi.LoggingEvent;

import com.zenretor.Configuration;
import com.zenretor.ZenretorServlet;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.LogStore;
import com.zenretor.product.db.stores.QueryContext;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.Json;
import com.zenretor.util.StringUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.io.CharStreams;
import com.zenvolor.workflow.identity.ScriptAccessToken;
import com.zenvolor.workflow.identity.stores.TokenStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnap.commons.i18n.I18n;

/**
 * Zenretor specific http request/response context.
 */
public class RequestContext implements QueryContext {

  /**
   * Shared by every context and set only by initialize; until then they are null, and the
   * authentication methods and close fail when they use them.
   */
  private static UserStore userStore;
  private static OrganizationStore organizationStore;
  private static TokenStore tokenStore;
  private static LogStore logStore;

  public static void initialize(EngineDependencies engineDependencies) {
    userStore = engineDependencies.get(UserStore.class);
    organizationStore = engineDependencies.get(OrganizationStore.class);
    tokenStore = engineDependencies.get(TokenStore.class);
    logStore = engineDependencies.get(LogStore.class);
  }

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(RequestContext.class);

  /**
   * 50*1024*1024 is 52,428,800 bytes, which still fits in int arithmetic before it is widened to
   * long.
   */
  public static final long DEFAULT_MAX_JSON_REQUEST_IN_BYTES = 50*1024*1024;
  public static final long DEFAULT_MAX_STREAM_REQUEST_IN_BYTES = DEFAULT_MAX_JSON_REQUEST_IN_BYTES;
  public static final String PATH_PARAM_ORGANIZATION_KEY = "organizationKey";
  public static final String HEADER_RESULT_SIZE = "Meta-Result-Size";
  
  /**
   * reset swaps in a new ThreadLocal, which drops the current context for every thread at once,
   * not just the caller's.
   */
  private static ThreadLocal<RequestContext> current = new ThreadLocal<>();
  
  /**
   * The context that was current when open ran; close puts it back, so a nested context hands
   * control back to its enclosing one.
   */
  protected RequestContext outerRequestContext;
  protected ZenretorServlet zenretorServlet;
  protected HttpMethod httpMethod;
  protected HttpServletRequest httpServletRequest;
  protected HttpServletResponse httpServletResponse;
  protected Map<String,String> urlVariables;
  protected List<String> choppedPath;
  protected User authenticatedUser;
  protected Organization authenticatedOrganization;
  protected String path;
  protected int apiVersion;
  protected List<LoggingEvent> logs;
  protected RequestContextCache cache = null;
  protected I18n i18n;
  /**
   * Zero means no status has been set through this context; hasHttpStatusCode relies on that.
   */
  protected int statusCode;
  protected boolean isAsync;
  /**
   * An explicit override; when null, getTimeZone falls back to the user's zone and then the
   * organization's.
   */
  protected DateTimeZone currentTimeZone = null;
  protected ScriptAccessToken scriptAccessToken = null;

  /**
   * Calls open, so the new context becomes current for this thread at once, and the caller has to
   * close it to restore the outer one.
   */
  public RequestContext(ZenretorServlet zenretorServlet, HttpMethod httpMethod, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Configuration engineConfiguration) {
    this.zenretorServlet = zenretorServlet;
    this.httpMethod = httpMethod;
    this.httpServletRequest = httpServletRequest;
    this.httpServletResponse = httpServletResponse;

    open();
  }

  /** creates a clone that can get pushed for asynchronous continuation */
  public RequestContext cloneForAsynchronousContinuation() {
    // Shares the same cache object and I18n but carries no user, request or response, and does not
    // call open, so the continuing thread must open it itself. If the cache is still null here,
    // the clone and this context each create their own later.
    return new RequestContext(authenticatedOrganization, cache, i18n);
  }

  /**
   * Marked async so QueryContext callers can tell it apart from a live servlet request.
   */
  private RequestContext(Organization authenticatedOrganization, RequestContextCache cache, I18n i18n) {
    this.authenticatedOrganization = authenticatedOrganization;
    this.cache = cache;
    this.i18n = i18n;
    this.isAsync = true;
  }

  /**
   * Organization-only context with no request or user; it opens itself, so it must be closed.
   */
  public RequestContext(Organization authenticatedOrganization) {
    this.authenticatedOrganization = authenticatedOrganization;
    this.isAsync = true;
    open();
  }

  /**
   * Leaves the new context current on this thread, because nothing here closes it.
   */
  public static void createForTest(Organization organization) {
    createForTest(organization, null);
  }

  private RequestContext() {
  }

  /**
   * setAuthentication may throw on a disabled organization or user before open runs, in which case
   * the context never becomes current.
   */
  public static void createForTest(Organization organization, User user) {
    RequestContext context = new RequestContext();
    context.setAuthentication(organization, user);
    context.open();
  }

  /**
   * The outer context must be read before current is overwritten; swapping these two steps would
   * make the context its own outer and lose the previous one.
   */
  public void open() {
    outerRequestContext = current.get();
    RequestLogger.startRequest(this);
    current.set(this);
  }

  /**
   * Restores the outer context even if it is null, which leaves the thread without a current
   * context.
   */
  public void close() {
    RequestLogger.endRequest(logStore);
    current.set(outerRequestContext);
  }

  public static RequestContext current() {
    return current.get();
  }
  
  public static void reset() {
    current = new ThreadLocal<RequestContext>();
  }

  /**
   * Cookie-based tokens are accepted only in on-premise mode, and never when there is no servlet.
   */
  private boolean checkCookie(){
    if (zenretorServlet==null)
      return false;
    Configuration config = zenretorServlet.getDependencies().get(Configuration.class);
    return config!=null && config.isModeOnPremise();
  }

  /**
   * Looks for a token in the Authorization header, then the token parameter, then, in on-premise
   * mode, the authorization cookie. Each value must pass checkToken, so a header such as "Bearer
   * abc123" is rejected because of its space, and the search moves on to the parameter.
   */
  public User authenticateUser() {
    String authenticationToken = checkToken(getRequestHeader("Authorization"));
    if (authenticationToken==null) {
      authenticationToken = checkToken(getRequestParameter("token"));
    }
    
    if (authenticationToken == null && checkCookie()) {
      authenticationToken = checkToken(getCookie("authorization"));
    }
    
    return authenticateUser(authenticationToken);
  }
  
  /**
   * With a null token the stored user is kept, so a user set earlier through setAuthentication
   * still passes. Without one, UnauthorizedException is thrown, and a disabled account is rejected
   * as well.
   */
  public User authenticateUser(String authenticationToken) {
    if (authenticationToken!=null) {
      this.authenticatedUser = userStore.findByToken(authenticationToken);
    }
    if (authenticatedUser == null) {
      throw new UnauthorizedException();
    }
    if (authenticatedUser.isDisabled()) {
      throw new UnauthorizedException("Your account has been disabled.");
    }
    return authenticatedUser;
  }
  
  /**
   * Needs authenticatedUser to be set when the path has an organizationKey, since its id is used
   * in the lookup. Without a key, the organization already held (possibly null) is returned. A key
   * that matches no membership yields null rather than an exception.
   */
  public Organization authenticateOrganization() {
    String organizationKey = null;
    if (urlVariables!=null) {
      organizationKey = urlVariables.get(PATH_PARAM_ORGANIZATION_KEY);
    }
    if (organizationKey!=null) {
      authenticatedOrganization = organizationStore.findByKeyAndMember(organizationKey, authenticatedUser.id);
    }
    if (authenticatedOrganization!=null ) {
      UnauthorizedException.checkFalse(authenticatedOrganization.isDisabled(),
        "Your organisation has been disabled.");
    }
    return authenticatedOrganization;
  }
  
  /**
   * Every step can end in UnauthorizedException: a missing or malformed header, an unknown token
   * secret, a missing organization or a disabled one. On success both scriptAccessToken and
   * authenticatedOrganization are set.
   */
  public Organization authenticateScript() {
    String scriptToken = checkToken(getRequestHeader("Authorization"));
    UnauthorizedException.checkNotNull(scriptToken);
    this.scriptAccessToken = tokenStore.findBySecret(scriptToken);
    UnauthorizedException.checkNotNull(scriptAccessToken);
    authenticatedOrganization = organizationStore.findById(scriptAccessToken.getOrganizationId());
    UnauthorizedException.checkNotNull(authenticatedOrganization);
    UnauthorizedException.checkFalse(authenticatedOrganization.isDisabled(), "Your organisation has been disabled.");
    return authenticatedOrganization;
  }

  /**
   * Each field is assigned before its disabled check, so after an exception the field already
   * holds the disabled entity. A disabled organization stops the method before the user is stored.
   */
  public void setAuthentication(Organization authenticatedOrganization, User authenticatedUser) {
    this.authenticatedOrganization = authenticatedOrganization;
    if (authenticatedOrganization!=null && authenticatedOrganization.isDisabled()) {
      throw new UnauthorizedException("Your organisation has been disabled.");
    }
    this.authenticatedUser = authenticatedUser;
    if (authenticatedUser!=null && authenticatedUser.isDisabled()) {
      throw new UnauthorizedException("Your account has been disabled.");
    }
  }

  public ObjectId getAuthenticatedOrganizationId() {
    return authenticatedOrganization != null ? authenticatedOrganization.id : null;
  }
  
  public ObjectId getAuthenticatedUserId() {
    return authenticatedUser != null ? authenticatedUser.id : null;
  }

  public List<ObjectId> getAuthenticatedGroupIds() {
    // Returns the user's own list, not a copy.
    return authenticatedUser != null ? authenticatedUser.groupIds : null;
  }

  public ScriptAccessToken getScriptAccessToken() {
    return scriptAccessToken;
  }

  /**
   * Accepts only non-empty runs of ASCII letters and digits: "abc123" is returned unchanged, while
   * "abc-123" or " abc" become null.
   */
  private static final Pattern TOKEN_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");
  private String checkToken(String authorizationToken) {
    if (StringUtil.isNotNullOrWhitespace(authorizationToken) 
      && TOKEN_PATTERN.matcher(authorizationToken).matches()) {
      return authorizationToken;
    } else {
      return null;
    }
  }

  /**
   * Contexts built without a servlet request have no headers, so this yields null instead of
   * failing.
   */
  public String getRequestHeader(String headerName) {
    if (httpServletRequest==null) {
      return null;
    }
    return httpServletRequest.getHeader(headerName);
  }

  public String getRequestParameter(String parameterName) {
    if (httpServletRequest==null) {
      return null;
    }
    return httpServletRequest.getParameter(parameterName);
  }

  /**
   * Returns the value of the first cookie whose name matches exactly, or null when there are no
   * cookies or none matches.
   */
  public String getCookie(String cookieName){
    Cookie[] cookies = httpServletRequest.getCookies();
    if (cookies!=null) {
      for (Cookie cookie : cookies) {
        if (cookieName.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }
  
  public Object readBodyJson() {
    return readBodyJson(DEFAULT_MAX_JSON_REQUEST_IN_BYTES);
  }
  
  /**
   * A Content-Length of 0 returns null, but an unknown length (-1, as with chunked bodies) is
   * still parsed. The password mask is applied to a shallow copy used only for the debug log, so
   * the returned map keeps its real value, and only a top-level password key is masked. An empty
   * body reported by Jackson becomes a 400, other RuntimeExceptions pass through unwrapped, and
   * checked exceptions are wrapped.
   */
  public Object readBodyJson(long maxRequestSizeInBytes) {
    try {
      httpServletRequest.setCharacterEncoding("UTF-8");
      BufferedReader in = httpServletRequest.getReader();
      if (in==null || httpServletRequest.getContentLength()==0) {
        return null;
      }
      MaxReader maxReader = new MaxReader(in, maxRequestSizeInBytes);
      Object object = Json.toObject(maxReader);
      if (ZenretorServlet.httpLog.isDebugEnabled()) {
        Object logObject = object;
        if (Map.class.isAssignableFrom(object.getClass())) {
          Map map = ((Map)object);
          if (map.containsKey("password")) {
            logObject = new HashMap<>();
            ((Map)logObject).putAll((Map)object);
            ((Map)logObject).put("password", "***");
          }
        }
        ZenretorServlet.httpLog.debug(">>> "+Json.toStringPretty(logObject));
      }
      return object;
    } catch(JsonMappingException e) {
      if (e.getMessage()!=null && e.getMessage().startsWith("No content")) {
        throw new BadRequestException("Json body expected. Received no content in body.");
      }
      throw new RuntimeException(e);
    } catch (RuntimeException e) {      
      throw e;
    } catch (Exception e) {      
      throw new RuntimeException("Couldn't read json body: "+e.getMessage(), e);
    }
  }
  
  public String readBodyString() {
    return readBodyString(DEFAULT_MAX_STREAM_REQUEST_IN_BYTES);
  }

  /**
   * Reads the whole body into memory through the size-bounded reader; I/O failures become
   * unchecked.
   */
  public String readBodyString(long maxRequestSizeInBytes) {
    MaxReader maxReader;
    try {
      maxReader = getMaxReader(maxRequestSizeInBytes);
      String body = CharStreams.toString(maxReader);
      ZenretorServlet.httpLog.debug(">>> "+body);
      return body;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public Reader getMaxReader() {
    return getMaxReader(DEFAULT_MAX_JSON_REQUEST_IN_BYTES);
  }

  /**
   * The encoding must be set before getReader, because the servlet API ignores a character
   * encoding set after the reader has been obtained.
   */
  public MaxReader getMaxReader(long maxRequestSizeInBytes) {
    try {
      httpServletRequest.setCharacterEncoding("UTF-8");
      BufferedReader in = httpServletRequest.getReader();
      return new MaxReader(in, maxRequestSizeInBytes);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Raw bytes with no character decoding, for bodies that are not text.
   */
  public MaxInputStream getMaxInputStream(long maxRequestSizeInBytes) {
    try {
      ServletInputStream in = httpServletRequest.getInputStream();
      return new MaxInputStream(in, maxRequestSizeInBytes);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Setting the field along with the response keeps hasHttpStatusCode and getHttpStatusCode in
   * step with what is sent.
   */
  public RequestContext setStatusOK() {
    this.statusCode = HttpServletResponse.SC_OK;
    httpServletResponse.setStatus(HttpServletResponse.SC_OK);
    return this;
  }

  public RequestContext setStatusNoContent() {
    this.statusCode = HttpServletResponse.SC_NO_CONTENT;
    httpServletResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
    return this;
  }

  /**
   * Needs a servlet with a Configuration, so contexts built without one fail here.
   */
  public RequestContext setContentTypeJson() {
    httpServletResponse.setContentType("application/json;charset=UTF-8");
    Configuration config = zenretorServlet.getDependencies().get(Configuration.class);
    if (config.isModeDev() || config.isModeTest()) {
      /* Allows cross-origin access to the REST API in dev and test mode */
      httpServletResponse.setHeader("Access-Control-Allow-Origin", "*");
    }
    return this;
  }

  public RequestContext setContentType(String contentType) {
    httpServletResponse.setContentType(contentType);
    return this;
  }

  /**
   * The message is written as given, not JSON-encoded, under the JSON content type. Writer
   * failures are rethrown unchecked.
   */
  public RequestContext writeErrorMessage(String msg, int errorCode) {
    setContentTypeJson();
    this.statusCode = errorCode;
    httpServletResponse.setStatus(errorCode);
    if (msg != null) {
      try {
        getWriter().write(msg);
        ZenretorServlet.httpLog.debug(errorCode+" <<< "+msg);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return this;
  }

  /**
   * Subclasses can override this to send output somewhere other than the servlet response.
   */
  protected Writer getWriter() throws IOException {
    return httpServletResponse.getWriter();
  }
  
  /**
   * Does nothing for contexts without a response, which lets the query layer report result sizes
   * in any context.
   */
  public void addResponseHeader(String name, String value) {
    if (httpServletResponse!=null) {
      httpServletResponse.addHeader(name, value);
    }
  }

  /**
   * For "/rest/api/v2/users/5", group 1 is "2" and group 2 is "/users/5". A path ending right
   * after the version, such as "/api/v2", does not match, because group 2 needs a slash.
   */
  private static final Pattern API_VERSION_PATTERN = Pattern.compile(".*?/api/v([0-9]+)(/.*)");
  /**
   * The path is parsed once and cached. apiVersion is set only as a side effect here, so
   * getApiVersion returns 0 until getPath has run. Digits too large for an int, such as
   * v99999999999, give a 400.
   */
  public String getPath() {
    if (path==null) {
      String fullPath = httpServletRequest.getPathInfo();
      Matcher m = API_VERSION_PATTERN.matcher(fullPath);
      if (!m.matches()) {
        throw new BadRequestException("No version in path "+fullPath);
      }
      String versionString = m.group(1);
      try {
        this.apiVersion = Integer.parseInt(m.group(1));
      } catch (NumberFormatException e) {
        throw new BadRequestException("Invalid api version: "+versionString);
      }

      this.path = m.group(2);
    }
    return path;
  }

  public void setUrlVariables(Map<String, String> urlVariables) {
    this.urlVariables = urlVariables;
  }

  /**
   * "/users/5/items" becomes [users, 5, items]; the tokenizer drops empty segments, so "//" adds
   * no empty entry.
   */
  public List<String> getChoppedPath() {
    if (choppedPath == null) {
      choppedPath = new ArrayList<>();
      StringTokenizer tokenizer = new StringTokenizer(getPath(), "/");
      while (tokenizer.hasMoreTokens()) {
        choppedPath.add(tokenizer.nextToken());
      }
    }
    return choppedPath;
  }

  public Map<String, String> getUrlVariables() {
    return urlVariables;
  }

  public HttpMethod getHttpServletMethod() {
    return httpMethod;
  }

  public HttpServletRequest getHttpServletRequest() {
    return httpServletRequest;
  }

  public HttpServletResponse getHttpServletResponse() {
    return httpServletResponse;
  }

  public HttpMethod getHttpMethod() {
    return httpMethod;
  }

  /**
   * Returns 0 boxed when no status has been set.
   */
  public Integer getHttpStatusCode() {
    return statusCode;
  }
  
  public boolean hasHttpStatusCode() {
    return this.statusCode != 0;
  }

  /**
   * Reads the servlet container's standard temp-directory attribute.
   */
  public File getTmpFileDir() {
    ServletContext servletContext = zenretorServlet.getServletConfig().getServletContext();
    File tmpFileDir = (File) servletContext.getAttribute("javax.servlet.context.tempdir");
    return tmpFileDir;
  }

  public User getAuthenticatedUser() {
    return authenticatedUser;
  }

  public Organization getAuthenticatedOrganization() {
    return authenticatedOrganization;
  }

  public int getApiVersion() {
    return apiVersion;
  }

  public ZenretorServlet getZenretorServlet() {
    return zenretorServlet;
  }

  /**
   * A null systemAdmin flag counts as false.
   */
  public boolean isSysAdmin() {
    return authenticatedUser != null && Boolean.TRUE.equals(authenticatedUser.systemAdmin);
  }
  
  /**
   * Reads never create the cache, so they return null when no context is current or nothing has
   * been stored yet.
   */
  public static Object cacheGet(Object cacheKey) {
    if (cacheKey==null) {
      return null;
    }
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null || requestContext.cache==null) {
      return null;
    }
    return requestContext.cache.get(cacheKey);
  }
  
  public static <T> T cacheGet(Class<T> clazz, Object id) {
    if (clazz==null || id==null) {
      return null;
    }
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null || requestContext.cache==null) {
      return null;
    }
    return requestContext.cache.get(clazz, id);
  }

  public static <T> Map<Object,T> cacheGetAll(Class<T> clazz) {
    if (clazz==null) {
      return null;
    }
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null || requestContext.cache==null) {
      return null;
    }
    return requestContext.cache.getAll(clazz);
  }

  /**
   * Writes create the cache if needed through getCache, and are silently dropped when no context
   * is current.
   */
  public static void cachePut(Object cacheKey, Object value) {
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null) {
      return;
    }
    requestContext.getCache().put(cacheKey, value);
  }

  public static void cachePut(Object object) {
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null) {
      return;
    }
    requestContext.getCache().put(object);
  }
  
  /**
   * Lazily created; a clone made before this first call gets null and builds its own cache.
   */
  public RequestContextCache getCache() {
    if (cache==null) {
      cache = new RequestContextCache();
    }
    return cache;
  }

  public static <T> void cacheRemove(Class<T> clazz, ObjectId id) {
    RequestContext requestContext = RequestContext.current();
    if (requestContext==null) {
      return;
    }
    requestContext.getCache().remove(clazz, id);
  }
  
  /**
   * Returns the request's language even if it is unsupported, unlike getLocale, and falls back to
   * the default locale's language.
   */
  public String getRequestLanguageCode() {
    Locale requestLocale = httpServletRequest.getLocale();
    if (requestLocale != null && requestLocale.getLanguage()!=null) {
      return requestLocale.getLanguage();
    }
    return I18nUtil.DEFAULT_LOCALE.getLanguage();
  }
  
  /**
   * A signed-in user's preference wins. The request locale is used only when it is supported,
   * otherwise the default.
   */
  public Locale getLocale() {
    if (authenticatedUser != null) {
      return authenticatedUser.getPreferredLocale();
    } else if (httpServletRequest != null && httpServletRequest.getLocale() != null && I18nUtil.isSupported(httpServletRequest.getLocale())) {
      return httpServletRequest.getLocale();
    }
    return I18nUtil.DEFAULT_LOCALE;
  }

  /**
   * Cached on first use, so a user authenticated later does not change the I18n already returned.
   */
  public I18n getI18n() {
    if (i18n == null) {
      i18n = I18nUtil.getI18n(getLocale());
    }
    return i18n;
  }
  
  @Override
  public boolean isAsync() {
    return isAsync;
  }
  
  /**
   * The override comes first, then the user's zone, then the organization's. The result can still
   * be null when none of them supplies one.
   */
  public DateTimeZone getTimeZone() {
    if (currentTimeZone!=null) {
      return currentTimeZone;
    }
    DateTimeZone timeZone = TimeUtil.getUserTimeZone(authenticatedUser);
    if (timeZone==null) {
      timeZone = TimeUtil.getOrganizationTimeZone(authenticatedOrganization);
    }
    return timeZone;
  }
  
  /**
   * An unparseable id is logged and the previous override is kept.
   */
  public void setTimeZone(String timeZoneId) {
    try {
      setTimeZone(DateTimeZone.forID(timeZoneId));
    } catch (IllegalArgumentException e) {
      log.error("Couldn't parse time zone: "+timeZoneId, e);
    }
  }
  
  public void setTimeZone(DateTimeZone timeZone) {
    this.currentTimeZone = timeZone;
  }
  
  public void resetTimeZone() {
    this.currentTimeZone = null;
  }
  
  /**
   * Uses addHeader, so calling it twice sends two Meta-Result-Size headers; without a response it
   * does nothing.
   */
  @Override
  public void setResultSize(long resultSize) {
    this.addResponseHeader(HEADER_RESULT_SIZE, String.valueOf(resultSize));
  }
}
