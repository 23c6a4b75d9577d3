/*
 * Turns annotated controller methods into routes: one RequestHandler per url, filed into the
 * HttpMethodRouter for its verb and also handed to DocsController. brew must run before register,
 * because each RequestHandler is built with the stored dependencies. register checks every route
 * list and path parameter as it goes and throws a RuntimeException on a bad annotation, so such
 * errors appear at registration. Dispatch later fetches the verb's router through getMethodRouter.
 */
package com.zenretor.rest;

import com.zenretor.controllers.AbstractController;
import com.zenretor.controllers.DocsController;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.lang.reflect.Method;
import java.util.HashMap;

public class HttpRouter implements Brewable {

  private final HashMap<HttpMethod, HttpMethodRouter> httpMethodRouters = new HashMap<HttpMethod, HttpMethodRouter>();
  private Dependencies dependencies;

  /**
   * Only these five verbs get a router, so getMethodRouter(PATCH) returns null.
   */
  public HttpRouter() {
    httpMethodRouters.put(HttpMethod.GET, new HttpMethodRouter());
    httpMethodRouters.put(HttpMethod.POST, new HttpMethodRouter());
    httpMethodRouters.put(HttpMethod.PUT, new HttpMethodRouter());
    httpMethodRouters.put(HttpMethod.DELETE, new HttpMethodRouter());
    httpMethodRouters.put(HttpMethod.HEAD, new HttpMethodRouter());
  }

  @Override
  public void brew(Brewery brewery) {
    dependencies = brewery.get(Dependencies.class);
  }

  public <T extends AbstractController> void register(T controller) {
    // getDeclaredMethods covers only the controller's own class, so annotated methods inherited
    // from a superclass are not registered.
    Method[] methods = controller.getClass().getDeclaredMethods();
    for (Method method: methods) {
      String[] routes = null;
      HttpMethod httpMethod = null;

      // The checks run in the order Get, Post, Put, Delete, Head, and each overwrites the previous
      // one, so a method with two verb annotations is registered only under the later one.
      Get get = method.getAnnotation(Get.class);
      if (get!=null) {
        httpMethod = HttpMethod.GET;
        routes = getRoutes(get.value(), get.urls());
      }
      Post post = method.getAnnotation(Post.class);
      if (post!=null) {
        httpMethod = HttpMethod.POST;
        routes = getRoutes(post.value(), post.urls());
      }
      Put put = method.getAnnotation(Put.class);
      if (put!=null) {
        httpMethod = HttpMethod.PUT;
        routes = getRoutes(put.value(), put.urls());
      }
      Delete delete = method.getAnnotation(Delete.class);
      if (delete!=null) {
        httpMethod = HttpMethod.DELETE;
        routes = getRoutes(delete.value(), delete.urls());
      }
      Head head = method.getAnnotation(Head.class);
      if (head!=null) {
        httpMethod = HttpMethod.HEAD;
        routes = getRoutes(head.value(), head.urls());
      }
      
      if (routes!=null) {
        for(String route : routes) {
          RequestHandler requestHandler = new RequestHandler(dependencies, route, method, controller);
          // Checks against all of the method's routes, not just this one, so a variable used in
          // any of its urls passes for every route.
          checkPathParams(requestHandler, routes, method);
          httpMethodRouters.get(httpMethod).add(requestHandler);

          DocsController.addRequestHandler(httpMethod, requestHandler);
        }
      }
    }
  }

  private String[] getRoutes(String route, String[] routes) {
    if (!"".equals(route) && routes.length == 0) {
      return new String[]{route};
    }
    if ("".equals(route) && routes.length > 0) {
      return routes;
    }
    throw new RuntimeException("Specify a url as the default value or a list of urls in the annotation");
  }

  /**
   * Checks if all path parameters are found in the urls
   */
  private void checkPathParams(RequestHandler requestHandler, String[] routes, Method method) {
    if (requestHandler.parameterHandlers != null) {
      for (ParameterHandler parameterHandler : requestHandler.parameterHandlers) {
          if (parameterHandler instanceof ParameterHandler.PathStringHandler) {
            ParameterHandler.PathStringHandler pathStringHandler = (ParameterHandler.PathStringHandler) parameterHandler;
            boolean isPathParameterUsed = isPathParameterUsed(pathStringHandler.pathVariableName, routes);
            if (!isPathParameterUsed) {
              throw new RuntimeException("Path parameter "+ pathStringHandler.pathVariableName +" is not in the urls in method " + method);
            }
          }
      }
    }
  }

  private boolean isPathParameterUsed(String pathVariableName, String[] routes) {
    // A plain substring test: the name id passes for /users/{id}/x but not for /users/{userId}.
    String pathVariableReference = "{" + pathVariableName + "}";
    for (String route : routes) {
      if (route.contains(pathVariableReference)) {
        return true;
      }
    }
    return false;
  }

  public HttpMethodRouter getMethodRouter(HttpMethod httpMethod) {
    return httpMethodRouters.get(httpMethod);
  }
}
