/*
 * Binds one route to a controller method, matches request paths segment by segment, and runs the
 * call in a fixed order. The constructor builds URL matchers only for routes that contain
 * placeholders, and builds authorization, parameter and response handlers from the method. handle
 * extracts body parameters, authorizes, extracts the remaining parameters, invokes the method by
 * reflection, and then sets 200 or 204 unless a status was already chosen.
 */
package com.zenretor.rest;

import com.zenretor.controllers.AbstractController;
import com.zenretor.workflow.api.Dependencies;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ties the URL mapping, parameter and response extraction together with the
 * POJO Object with reflected Method to handle a request */
public class RequestHandler<T extends AbstractController> {
  
  private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

  /** text based definition of the URL that this controller responds to */
  public String route;
  /**
   * Null for routes without a brace, which isMatching reports as false.
   */
  public List<UrlPartMatcher> urlPartMatcher;
  public ParameterHandler[] parameterHandlers = null;
  public AuthorizationHandler authorizationHandler = null;
  public ResponseHandler responseHandler = null;
  public T controller = null;
  public Method method;
  private Dependencies dependencies;
  
  public RequestHandler(Dependencies dependencies, String route, Method method, T controllerObject) {
    this.dependencies = dependencies;
    this.route = route;
    this.method = method;
    this.controller = controllerObject;
    
    if (route.indexOf('{')!=-1) {
      this.urlPartMatcher = UrlPartMatcher.buildUrlPartMatchers(route);
    }
    this.authorizationHandler = AuthorizationHandler.buildAuthorizationHandler(method);
    this.parameterHandlers = ParameterHandler.buildParameterHandlers(dependencies, method);
    this.responseHandler = ResponseHandler.buildResponseHandler(dependencies, method);
  }
  
  /** is this the handler to react to the request? */
  public boolean matches(RequestContext requestContext) {
    // Requires urlPartMatcher to be built, so call this only when isMatching is true. Lengths must
    // be equal; for example, a route with two matchers needs exactly two path segments.
    List<String> requestPieces = requestContext.getChoppedPath();
    if (requestPieces.size()!=urlPartMatcher.size()) {
      return false;
    }
    
    // Variables are collected into a fresh map and stored on the context only after every segment
    // matches, so a failed attempt leaves earlier variables untouched.
    Map<String, String> urlVariables = new HashMap<>();
    for (int i = 0; i<requestPieces.size(); i++) {
      String requestPiece = requestPieces.get(i);
      UrlPartMatcher urlPartMatcher = this.urlPartMatcher.get(i);
      boolean matches;
      
      matches = urlPartMatcher.matches(requestPiece, urlVariables);
      
      if (!matches) {
        return false;
      }
    }
    requestContext.urlVariables = urlVariables;
    return true;
  }

  public void handle(RequestContext requestContext) {
    // Stays null when there are no parameter handlers, and the method is then invoked with no
    // arguments.
    Object[] args = null;
    if (parameterHandlers!=null) {
      // First extract the body parameters, before authorization runs
      args = new Object[parameterHandlers.length];
      for (int i = 0; i<parameterHandlers.length; i++) {
        // Each args slot keeps its handler's index, so the two passes together fill the array in
        // declaration order.
        if (parameterHandlers[i].isBodyHandler()) {
          args[i] = parameterHandlers[i].extract(requestContext);
        }
      }
      // Now run the authorization
      if (authorizationHandler != null) {
        authorizationHandler.authorize(dependencies, requestContext);
      }
      // Then extract the remaining parameters
      for (int i = 0; i<parameterHandlers.length; i++) {
        // These handlers run only after authorization has passed without throwing.
        if (!parameterHandlers[i].isBodyHandler()) {
          args[i] = parameterHandlers[i].extract(requestContext);
        }
      }
    }
    try {
      Object result = method.invoke(controller, args);
      if (responseHandler!=null) {
        responseHandler.handleResponse(requestContext, result);
        // A status set by the response handler is kept; 200 is only the default.
        if (!requestContext.hasHttpStatusCode()) {
          requestContext.setStatusOK();
        }
      } else {
        // Without a response handler, the method's result is discarded and 204 is sent.
        requestContext.setStatusNoContent();
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (InvocationTargetException e) {
      // Unwraps runtime exceptions thrown by the controller so callers see their original type;
      // checked ones are wrapped with the method named in the message.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new RuntimeException("Exception in controller "+method+": "+e.getMessage(), e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Takes the header first, then the token query parameter, without the alphanumeric check that
   * RequestContext applies.
   */
  protected static String getToken(RequestContext requestContext) {
    HttpServletRequest request = requestContext.getHttpServletRequest();
    String token = request.getHeader("Authorization");
    token = token != null ? token : request.getParameter("token");
    return token;
  }

  public boolean isMatching() {
    return urlPartMatcher!=null;
  }
}
