package com.zenretor.rest;

import com.zenretor.workflow.impl.exceptions.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpMethodRouter {

  public Map<String, RequestHandler> staticHandlers = new HashMap<String, RequestHandler>();
  public List<RequestHandler> matchingHandlers = new ArrayList<RequestHandler>();

  public void add(RequestHandler requestHandler) {
    // Exact routes go into a map for constant-time lookup; pattern routes are tried in
    // registration order.
    if (requestHandler.isMatching()) {
      matchingHandlers.add(requestHandler);
    } else {
      // A second static handler for the same route replaces the first.
      staticHandlers.put(requestHandler.route, requestHandler);
    }
  }

  public void handle(RequestContext requestContext) {
    String path = requestContext.getPath();

    // Exact matches take precedence over pattern handlers.
    RequestHandler requestHandler = staticHandlers.get(path);
    if (requestHandler==null) {
      requestHandler = findMatchingRequestHandler(requestContext);
    }

    requestHandler.handle(requestContext);
  }

  private RequestHandler findMatchingRequestHandler(RequestContext requestContext) {
    // Of the overlapping patterns the one with the fewest variables wins (/admin/licenses/{id}
    // before /{organizationKey}/licenses/{id}); among equals, registration order decides. Only a
    // handler that would win is tried, so the winner's match sets the url variables last.
    RequestHandler best = null;
    for (RequestHandler requestHandler : matchingHandlers) {
      if ((best == null || countVariables(requestHandler) < countVariables(best)) && requestHandler.matches(requestContext)) {
        best = requestHandler;
      }
    }
    if (best != null) {
      return best;
    }
    throw new BadRequestException("No route for "+requestContext.httpMethod+" "+requestContext.getPath());
  }

  private static long countVariables(RequestHandler requestHandler) {
    return requestHandler.route.chars().filter(c -> c == '{').count();
  }
}
