package com.zenretor;

import com.zenretor.controllers.UserController;
import com.zenretor.controllers.model.SystemConfiguration;
import com.zenretor.mail.MailService;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.rest.HttpMethod;
import com.zenretor.rest.HttpMethodRouter;
import com.zenretor.rest.HttpRouter;
import com.zenretor.rest.RequestContext;
import com.zenretor.templates.PageTemplateHandler;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.exceptions.HttpMappedException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry and exit point of a web request. For each incoming API request a {@link RequestContext} is created
 * and passed further to all route handlers. So entry and exit point of the request is the same as on the context.
 * Thus the servlet catches all exceptions coming from the API handlers, and also finally makes sure, that the context closes. 
 */
public class ZenretorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  
  public static final Logger log = LoggerFactory.getLogger(ZenretorServlet.class.getName());
  public static final Logger httpLog = LoggerFactory.getLogger(ZenretorServlet.class.getName()+".HTTP");

  private boolean startupOk = false;
  public static Exception serverStartupError;
  
  private HttpRouter router;
  private OrganizationStore organizationStore;
  private UserStore userStore;
  private EngineDependencies dependencies = null;
  
  public ZenretorServlet() {
  }

  public ZenretorServlet(EngineDependencies dependencies) {
    initialize(dependencies);
  }

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    if (servletConfig!=null) {
      super.init(servletConfig);
    }
    if (dependencies==null) {
      try {
        if (servletConfig!=null) {
          TemplateLoader.init(getServletContext());
        }
        Configuration configuration = new Configuration();
        dependencies = configuration.createEngineDependencies();
        
        dependencies.start();
        
        initialize(dependencies);
      
      } catch (RuntimeException e) {

        // This makes sure all subsequent api requests will report this
        // service startup error. This message contains cause
        // connect exceptions, bind exceptions, etc
        log.error("Error during initialization: " + e.getMessage(), e);
        serverStartupError = e;
      }
    }
  }

  private void initialize(EngineDependencies dependencies) {
    this.dependencies = dependencies;
    this.router = dependencies.get(HttpRouter.class);
    this.organizationStore = dependencies.get(OrganizationStore.class);
    this.userStore = dependencies.get(UserStore.class);
    this.startupOk = true;
  }

  @Override
  public void destroy() {
    dependencies.stop();
  }
  
  /** Services an incoming request by forwarding the work to {@link #route}, 
   * or to the OPTIONS or failed startup handling if applicable.
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
    log.debug(request.getMethod() + " " + request.getRequestURI());
    
    // in case of an error on startup, return an error page for each (and every) request
    if (!startupOk) {
      handleFailedStartup(request, response);
      return;
    }
    
    if (request.getMethod().equals("OPTIONS")) {
      handleOptionsRequest(request, response);
    } else {
      route(request, response);
    }
  }

  /** Routes the handling of a request to the corresponding handler, e.g. api or file request handler.
   * Requests that are unknown and thus not handled will end up serving the default index page, which 
   * will handle the client-side routing and show further sub pages (subviews) if applicable.
   */
  protected void route(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // This handling order needs to stay in order not to nullify the file-based and index.xhtml-caching for productive mode  
    String path = request.getPathInfo();
    boolean apiRequest = path != null && path.startsWith("/api/");
    if (apiRequest) {
      handleApiRequest(request, response);
    } else if (fileRequest(path)) { 
      handleFileRequest(request, response);
    } else if ( "/editor-dev.xhtml".equals(path)
             || "/editor.xhtml".equals(path)) {
      handleEditorRequest(request, response);
    } else if ( "/editor-readonly.xhtml".equals(path)) {
      handleEditorReadOnlyRequest(request, response);
    } else {
      handleIndexRequest(request, response);
    }
  }
  
  /** Handles a file request by forwarding it to a default servlet, that handles the caching 
   * of files for you. That does not occur in {@link #handleIndexRequest(HttpServletRequest, HttpServletResponse)} though,
   * as this servlet is responsible for handling and caching index.xhtml, both in dev mode (prod caching is done via fault routing 
   * directly to servlet). */
  protected void handleFileRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    log.debug("file  " + request.getPathInfo());
    HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request) {
      // tell the tomcat file handler to treat the request per default (so that it serves files, instead of handling urls through the servlet)
      public String getServletPath() {
        return "";
      }
    };
    RequestDispatcher requestDispatcher = getServletContext().getNamedDispatcher("default");
    requestDispatcher.forward(wrappedRequest, response);
  }

  /** Checks whether a {@link File} identified by a url/path points to an existing file and 
   * returns true if so, false otherwise.*/
  protected boolean fileRequest(String requestPath) {
    // The statement below is false for "/", because the path is not given in that case.
    // This ensures that the root url leads to index content
    if (requestPath == null || "".equals(requestPath) || "/".equals(requestPath)) {
      return false;
    }
    try {
      String path = URLDecoder.decode(requestPath, "UTF-8");
      String fileSystemPath = getServletContext().getRealPath(path);
      File file = fileSystemPath == null ? null : new File(fileSystemPath);
      return (file != null && file.exists() && !file.isDirectory());
    } catch (UnsupportedEncodingException e) {
      // ignore
    }
    return false;
  } 

  /** Handles OPTIONS requests via setting the corresponding headers and HTTP status codes. */
  protected void handleOptionsRequest(HttpServletRequest request, HttpServletResponse response) {
    Configuration configuration = dependencies.get(Configuration.class);
    
    if (!configuration.isModeDev()
     && !configuration.isModeTest()) {
      response.setStatus(405);
    } else {
      response.setStatus(200);
      response.setHeader("Access-Control-Allow-Origin", "*");
      response.setHeader("Access-Control-Allow-Methods", "HEAD,GET,PUT,DELETE,OPTIONS");
      response.setHeader("Access-Control-Allow-Headers", "Content-Type,Authorization");
      response.setHeader("Access-Control-Max-Age", "60");
    }
  }

  /** Accepts and handles any HTTP/REST requests that are routed to the API by 
   * {@link #route(HttpServletRequest, HttpServletResponse)}. */
  protected void handleApiRequest(HttpServletRequest request, HttpServletResponse response) {
    log.debug("API   " + request.getPathInfo());
    
    Configuration configuration = dependencies.get(Configuration.class);
    // Enforcing a very slow server to have as much time for all browser threads to complete, even if they have an hour to wait 
    if(configuration.isGrandpaEnabled()) {
      httpLog.debug("Zz... Old grandpa taking it slow ... Zzz... Napping for 2000ms before handling the request ... Zz..");
      try {
        Thread.sleep(2000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    HttpMethod httpMethod = HttpMethod.valueOf(request.getMethod());
    RequestContext requestContext = new RequestContext(this, httpMethod, request, response, configuration);
    try {
      handleApiRequestRoute(httpMethod, requestContext);

    } catch (HttpMappedException errorResponse) {
      requestContext.writeErrorMessage(errorResponse.getJsonBody(), errorResponse.getStatusCode());
    } catch (Throwable e) {
      log.error("Internal server error: " + e.getMessage(), e);
      requestContext.writeErrorMessage("{\"message\":\" Internal server error \"}", 500);
      reportCrash(requestContext, e);
    } finally {
      requestContext.close();
    }
  }

  /** Generally speaking this is where the focus lies: The routing and dispatching to the route handlers.
   * Make sure, that this method does not throw any exceptions, since throwing exceptions will get you in trouble 
   * on{@link #handleApiRequest(HttpServletRequest, HttpServletResponse)}. Check exception handling there to avoid 
   * memory leaks or to make sure your (possibly wrong) error message does not crash the server. */
  protected void handleApiRequestRoute(HttpMethod httpMethod, RequestContext requestContext) {
    String requestQuery = requestContext.getHttpServletRequest().getQueryString();
    String query = requestQuery == null ? "" : "?"+ requestQuery;
    httpLog.debug("\n\n>>> " + httpMethod + " " + requestContext.getHttpServletRequest().getRequestURI()+query);

    HttpMethodRouter httpMethodRouter = router.getMethodRouter(httpMethod);
    httpMethodRouter.handle(requestContext);
  }

  /** Handles requests that are routed to this page by hitting {@link HttpServletResponse}, usually by 404s. */
  protected void handleIndexRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    log.debug("index " + request.getPathInfo());
    attemptSingleSignOn(request, response);
    configurePortInSystemConfiguration(request.getServerPort());
    
    String bodyText = PageTemplateHandler.serveRenderedIndex(dependencies.get(Configuration.class));
    response.getWriter().print(bodyText);
  }
  
  /* Handles single sign on with SAML by reading the remote user and setting the authorization cookie */
  private void attemptSingleSignOn(HttpServletRequest request, HttpServletResponse response) {
    if (StringUtil.isNullOrWhitespace(request.getRemoteUser())) {
      return;
    }
    User authenticatedUser = userStore.findByExternalUserNameOrEmail(request.getRemoteUser());
    if (authenticatedUser == null) {
      return;
    }
    Object samlResponseCertificate = request.getAttribute("SAMLResponseX509Certificate");
    if (samlResponseCertificate != null && !StringUtil.isNullOrWhitespace(samlResponseCertificate.toString())) {
      boolean valid = organizationStore.validateCertificate(authenticatedUser.id, samlResponseCertificate.toString());
      if (!valid) {
        log.warn("SSO failed: no organisation with member {} and certificate:\n{}", authenticatedUser.getEmailAddress(), samlResponseCertificate);
        return;
      }
    }
    log.debug(String.format("SSO authenticated user %s (%s)", request.getRemoteUser(), authenticatedUser.getFullName()));
    
    String authenticationToken = authenticatedUser.token;
    if (authenticationToken == null) {
      authenticationToken = RandomStringUtils.random(UserController.TOKEN_LENGTH, 0, 0, true, true, null, new SecureRandom());
      userStore.findAndSetToken(authenticatedUser.id, authenticationToken);
    }
    response.addCookie(new Cookie("authorization", authenticationToken));
  }
  
  /** Handles requests that are routed to this page by hitting {@link HttpServletResponse}, usually by URLs 
   * pointing to editor-dev.xhtml. */
  void handleEditorRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    log.debug("edit   " + request.getPathInfo());
    configurePortInSystemConfiguration(request.getServerPort());
    String bodyText = PageTemplateHandler.serveRenderedEditor();
    response.getWriter().print(bodyText);
    response.setContentType("application/xhtml+xml"); // Thymeleaf takes care of this
  }

  private void handleEditorReadOnlyRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    log.debug("editRO " + request.getPathInfo());
    configurePortInSystemConfiguration(request.getServerPort());
    String bodyText = PageTemplateHandler.serveRenderedEditorReadOnly();
    response.getWriter().print(bodyText);
    response.setContentType("application/xhtml+xml"); // Thymeleaf takes care of this
  }

  private void configurePortInSystemConfiguration(int serverPort) {
    SystemConfiguration.initConfigObjects(serverPort, dependencies);
  }

  protected void handleFailedStartup(HttpServletRequest request, HttpServletResponse response) {
    try {
      response.setStatus(500);
      String errorPageRepresentation = "Fatal error, no information provided. Please consider the log files!";
      if (TemplateLoader.isLoaderInitialized) {
        errorPageRepresentation=PageTemplateHandler.serveRenderedErrorPage(dependencies != null ? dependencies.get(Configuration.class) : null);
      }
      response.getWriter().print(errorPageRepresentation);
      response.getWriter().flush();
    } catch (IOException e) {
      // most likely an IO error while writing to response stream - at this point we have only log.debug, to avoid spamming the log files
      log.debug("Request while server wasn't started ok", e);
    }
  }
  
  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  protected void reportCrash(RequestContext requestContext, Throwable exception) {
    StringBuilder text = new StringBuilder();
    
    User user = requestContext.getAuthenticatedUser();
    Organization organization = requestContext.getAuthenticatedOrganization();
    String inaMinute = generateTimeStamp();
  
    try {
      buildURL(text, user, organization, inaMinute);
    } catch (Exception e) {
      // Only report the url of the logs if the detailed log url cannot be built
      Configuration configuration = dependencies.get(Configuration.class);
      text.append(configuration.getBaseUrl() + "/logs" + "\n\n");
    }
    dependencies.get(MailService.class).sendErrorReport(text.toString());
  }
  
  private String generateTimeStamp() {
    Calendar now = GregorianCalendar.getInstance();
    now.set(Calendar.SECOND, 0);            
    now.add(Calendar.MINUTE, 1);              
    return dateFormat.format(now.getTime());
  }
  
  protected void buildURL(StringBuilder text, User user, Organization organization, String inaMinute) throws UnsupportedEncodingException {
    Configuration configuration = dependencies.get(Configuration.class);
    
    text.append(configuration.getBaseUrl()).append("/admin/logs").append("?organizationId=").append(URLEncoder.encode(organization.id.toString(), "UTF-8"))
    .append("&userId=").append(URLEncoder.encode(user.id.toString(), "UTF-8")).append("&before=")
    .append(URLEncoder.encode(inaMinute,"UTF-8").replaceAll("\\+", "%20")).append("&pagesize=20 \n\n");
 
  }

  public EngineDependencies getDependencies() {
    return dependencies;
  }

}
