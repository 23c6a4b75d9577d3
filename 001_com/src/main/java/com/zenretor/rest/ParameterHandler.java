package com.zenretor.rest;

import com.zenretor.controllers.model.DocsParameter;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.exceptions.UnauthorizedException;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenvolor.workflow.identity.ScriptAccessToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Turns the data of a request into one argument of a handler method. The annotation of the
 * parameter (Authorized, PathParam, QueryParam, HasQueryParam or Body) and its type select the
 * handler; RequestContext and ScriptAccessToken parameters need no annotation.
 */
public abstract class ParameterHandler {

  public abstract Object extract(RequestContext requestContext);

  /** body handlers are extracted before the authorization runs, all others after it */
  public boolean isBodyHandler() {
    return false;
  }

  /** null for the arguments that are injected rather than sent by the client */
  public DocsParameter createDocsParameter(Set<Class<?>> modelClasses) {
    return null;
  }

  /**
   * Gives an empty array, never null, for a method without parameters: RequestHandler skips the
   * authorization when there are no parameter handlers. Throws when a parameter is not supported,
   * so a wrong signature fails at registration and not at the first request.
   */
  public static ParameterHandler[] buildParameterHandlers(Dependencies dependencies, Method method) {
    Class<?>[] parameterClasses = method.getParameterTypes();
    Type[] parameterTypes = method.getGenericParameterTypes();
    Annotation[][] parameterAnnotations = method.getParameterAnnotations();
    ParameterHandler[] parameterHandlers = new ParameterHandler[parameterClasses.length];
    for (int i = 0; i<parameterClasses.length; i++) {
      parameterHandlers[i] = buildParameterHandler(dependencies, parameterClasses[i], parameterTypes[i], parameterAnnotations[i]);
      if (parameterHandlers[i]==null) {
        throw new RuntimeException("Unsupported parameter "+(i+1)+" of type "+parameterTypes[i]+" in method "+method);
      }
    }
    return parameterHandlers;
  }

  private static ParameterHandler buildParameterHandler(Dependencies dependencies, Class<?> clazz, Type type, Annotation[] annotations) {
    if (getAnnotation(annotations, Authorized.class)!=null) {
      if (clazz==User.class) {
        return AUTHORIZED_USER_HANDLER;
      } else if (clazz==Organization.class) {
        return AUTHORIZED_ORGANIZATION_HANDLER;
      }
      return null;
    }

    PathParam pathParam = getAnnotation(annotations, PathParam.class);
    if (pathParam!=null) {
      if (clazz==String.class) {
        return new PathStringHandler(pathParam.value());
      } else if (clazz==ObjectId.class) {
        return new PathObjectIdHandler(pathParam.value());
      } else if (clazz==Organization.class) {
        return new PathOrganizationHandler(dependencies, pathParam.value());
      }
      return null;
    }

    QueryParam queryParam = getAnnotation(annotations, QueryParam.class);
    if (queryParam!=null) {
      String name = queryParam.value();
      if (clazz==String.class) {
        DefaultString defaultString = getAnnotation(annotations, DefaultString.class);
        return new QueryParamHandler(name, "string", null, defaultString!=null ? defaultString.value() : null, null);
      } else if (clazz==Long.class) {
        DefaultLong defaultLong = getAnnotation(annotations, DefaultLong.class);
        return new QueryParamHandler(name, "integer", "int64", defaultLong!=null ? defaultLong.value() : null, Long::valueOf);
      } else if (clazz==Integer.class) {
        return new QueryParamHandler(name, "integer", "int32", null, Integer::valueOf);
      } else if (clazz==Boolean.class) {
        DefaultBoolean defaultBoolean = getAnnotation(annotations, DefaultBoolean.class);
        return new QueryParamHandler(name, "boolean", null, defaultBoolean!=null ? defaultBoolean.value() : null, ParameterHandler::parseBoolean);
      } else if (clazz==ObjectId.class) {
        return new QueryParamHandler(name, "object-id", null, null, ObjectId::new);
      } else if (clazz==LocalDateTime.class) {
        return new QueryParamHandler(name, "string", "date-time", null, text -> ISODateTimeFormat.dateTimeParser().parseLocalDateTime(text));
      } else if (clazz==List.class && getTypeArg(type)==String.class) {
        return new QueryListHandler(name);
      }
      return null;
    }

    HasQueryParam hasQueryParam = getAnnotation(annotations, HasQueryParam.class);
    if (hasQueryParam!=null) {
      return (clazz==boolean.class || clazz==Boolean.class) ? new HasQueryParamHandler(hasQueryParam.value()) : null;
    }

    if (getAnnotation(annotations, Body.class)!=null) {
      return new BodyHandler(dependencies, clazz, type);
    }

    if (clazz==RequestContext.class) {
      return REQUEST_CONTEXT_HANDLER;
    } else if (clazz==ScriptAccessToken.class) {
      return SCRIPT_ACCESS_TOKEN_HANDLER;
    }
    return null;
  }

  private static <A extends Annotation> A getAnnotation(Annotation[] annotations, Class<A> annotationClass) {
    for (Annotation annotation: annotations) {
      if (annotationClass.isInstance(annotation)) {
        return annotationClass.cast(annotation);
      }
    }
    return null;
  }

  private static Type getTypeArg(Type type) {
    if (type instanceof ParameterizedType) {
      return ((ParameterizedType) type).getActualTypeArguments()[0];
    }
    return null;
  }

  private static Boolean parseBoolean(String text) {
    if ("true".equalsIgnoreCase(text)) {
      return Boolean.TRUE;
    } else if ("false".equalsIgnoreCase(text)) {
      return Boolean.FALSE;
    }
    throw new IllegalArgumentException("Not a boolean: "+text);
  }

  /**
   * The user set by the authorization; a method without Secured authenticates here, so the
   * argument is never null.
   */
  private static final ParameterHandler AUTHORIZED_USER_HANDLER = new ParameterHandler() {
    @Override
    public Object extract(RequestContext requestContext) {
      User user = requestContext.getAuthenticatedUser();
      return user!=null ? user : requestContext.authenticateUser();
    }
  };

  /** the organization of the script token (Secured SCRIPT) */
  private static final ParameterHandler AUTHORIZED_ORGANIZATION_HANDLER = new ParameterHandler() {
    @Override
    public Object extract(RequestContext requestContext) {
      Organization organization = requestContext.getAuthenticatedOrganization();
      UnauthorizedException.checkNotNull(organization);
      return organization;
    }
  };

  private static final ParameterHandler REQUEST_CONTEXT_HANDLER = new ParameterHandler() {
    @Override
    public Object extract(RequestContext requestContext) {
      return requestContext;
    }
  };

  /** set by the SCRIPT authorization */
  private static final ParameterHandler SCRIPT_ACCESS_TOKEN_HANDLER = new ParameterHandler() {
    @Override
    public Object extract(RequestContext requestContext) {
      return requestContext.getScriptAccessToken();
    }
  };

  /**
   * A url variable as text. The subclasses convert it; HttpRouter checks that every path variable
   * name appears in one of the routes of its method, so in the other routes it is null.
   */
  public static class PathStringHandler extends ParameterHandler {

    public String pathVariableName;

    public PathStringHandler(String pathVariableName) {
      this.pathVariableName = pathVariableName;
    }

    @Override
    public Object extract(RequestContext requestContext) {
      return getPathValue(requestContext);
    }

    protected String getPathValue(RequestContext requestContext) {
      Map<String, String> urlVariables = requestContext.getUrlVariables();
      return urlVariables!=null ? urlVariables.get(pathVariableName) : null;
    }

    protected String getDataType() {
      return "string";
    }

    @Override
    public DocsParameter createDocsParameter(Set<Class<?>> modelClasses) {
      return new DocsParameter()
        .paramType("path")
        .name(pathVariableName)
        .dataType(getDataType())
        .required(true);
    }
  }

  /** a malformed id is a bad request */
  private static class PathObjectIdHandler extends PathStringHandler {

    public PathObjectIdHandler(String pathVariableName) {
      super(pathVariableName);
    }

    @Override
    public Object extract(RequestContext requestContext) {
      String text = getPathValue(requestContext);
      if (text==null) {
        return null;
      }
      if (!ObjectId.isValid(text)) {
        throw new BadRequestException("Invalid id for "+pathVariableName+": "+text);
      }
      return new ObjectId(text);
    }

    @Override
    protected String getDataType() {
      return "object-id";
    }
  }

  /**
   * The organization with the key in the path. The authorization has already resolved it among
   * the organizations of the user (AuthorizationHandler calls authenticateOrganization); otherwise
   * it is looked up here, also among the user's organizations. Unknown gives not found; a route
   * without the key gives null.
   */
  private static class PathOrganizationHandler extends PathStringHandler {

    Dependencies dependencies;

    public PathOrganizationHandler(Dependencies dependencies, String pathVariableName) {
      super(pathVariableName);
      this.dependencies = dependencies;
    }

    @Override
    public Object extract(RequestContext requestContext) {
      String organizationKey = getPathValue(requestContext);
      if (organizationKey==null) {
        return null;
      }
      Organization organization = requestContext.getAuthenticatedOrganization();
      if (organization==null || !organization.key.equals(organizationKey)) {
        User user = requestContext.getAuthenticatedUser();
        if (user==null) {
          user = requestContext.authenticateUser();
        }
        organization = dependencies.get(OrganizationStore.class).findByKeyAndMember(organizationKey, user.id);
        if (organization!=null) {
          UnauthorizedException.checkFalse(organization.isDisabled(), "Your organisation has been disabled.");
        }
      }
      if (organization==null) {
        throw new NotFoundException("Organization not found: "+organizationKey);
      }
      return organization;
    }
  }

  /**
   * A query parameter converted from text; a missing one gives the default. Without a converter
   * (String) the text is passed as it is, else empty text counts as missing and text the converter
   * rejects is a bad request.
   */
  private static class QueryParamHandler extends ParameterHandler {

    String name;
    String dataType;
    String format;
    Object defaultValue;
    Function<String, Object> converter;

    public QueryParamHandler(String name, String dataType, String format, Object defaultValue, Function<String, Object> converter) {
      this.name = name;
      this.dataType = dataType;
      this.format = format;
      this.defaultValue = defaultValue;
      this.converter = converter;
    }

    @Override
    public Object extract(RequestContext requestContext) {
      String text = requestContext.getRequestParameter(name);
      if (converter==null) {
        return text!=null ? text : defaultValue;
      }
      if (text==null || text.isEmpty()) {
        return defaultValue;
      }
      try {
        return converter.apply(text);
      } catch (IllegalArgumentException e) {
        throw new BadRequestException("Invalid value for query parameter "+name+": "+text, e);
      }
    }

    @Override
    public DocsParameter createDocsParameter(Set<Class<?>> modelClasses) {
      return new DocsParameter()
        .paramType("query")
        .name(name)
        .dataType(dataType)
        .format(format)
        .required(false);
    }
  }

  /** a repeated or comma separated query parameter; null when it is missing */
  private static class QueryListHandler extends QueryParamHandler {

    public QueryListHandler(String name) {
      super(name, "string", null, null, null);
    }

    @Override
    public Object extract(RequestContext requestContext) {
      HttpServletRequest request = requestContext.getHttpServletRequest();
      String[] texts = request!=null ? request.getParameterValues(name) : null;
      if (texts==null) {
        return null;
      }
      List<String> values = new ArrayList<>();
      for (String text: texts) {
        for (String value: text.split(",")) {
          if (!value.trim().isEmpty()) {
            values.add(value.trim());
          }
        }
      }
      return values;
    }
  }

  /** true when the query parameter is present, even without a value (as in ?wsdl) */
  private static class HasQueryParamHandler extends QueryParamHandler {

    public HasQueryParamHandler(String name) {
      super(name, "boolean", null, null, null);
    }

    @Override
    public Object extract(RequestContext requestContext) {
      return requestContext.getRequestParameter(name)!=null;
    }
  }

  /**
   * The request body: a String parameter gets the raw text, any other type is read from json into
   * the generic parameter type (so PatchUpdate&lt;X&gt; gets its type argument). Without a body a
   * PatchUpdate is empty and any other type is null.
   */
  private static class BodyHandler extends ParameterHandler {

    Class<?> clazz;
    Type type;
    JsonStreamMapper jsonStreamMapper;

    public BodyHandler(Dependencies dependencies, Class<?> clazz, Type type) {
      this.clazz = clazz;
      this.type = type;
      if (clazz!=String.class) {
        this.jsonStreamMapper = dependencies.get(JsonStreamMapper.class);
      }
    }

    @Override
    public boolean isBodyHandler() {
      return true;
    }

    @Override
    public Object extract(RequestContext requestContext) {
      if (clazz==String.class) {
        return requestContext.readBodyString();
      }
      Object json = requestContext.readBodyJson();
      if (json==null) {
        return clazz==PatchUpdate.class ? new PatchUpdate<>() : null;
      }
      return jsonStreamMapper.readJsonObject(json, type);
    }

    @Override
    public DocsParameter createDocsParameter(Set<Class<?>> modelClasses) {
      Class<?> modelClass = clazz;
      Type typeArg = getTypeArg(type);
      if (clazz==PatchUpdate.class && typeArg instanceof Class) {
        modelClass = (Class<?>) typeArg;
      }
      if (modelClass.getName().startsWith("com.zenretor")) {
        modelClasses.add(modelClass);
      }
      return new DocsParameter()
        .paramType("body")
        .name("body")
        .dataType(modelClass==String.class ? "string" : modelClass.getSimpleName())
        .required(true);
    }
  }
}
