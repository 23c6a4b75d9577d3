/*
 * Builds Swagger 1.2 documentation for the REST API in static state shared across requests.
 * `initialize` creates the top-level resource listing and one empty descriptor per controller
 * name, and must run first. `addRequestHandler` is then called once per route: it adds an
 * operation to that controller's descriptor and collects the model classes it refers to. On each
 * `/docs/{apiName}` request, `getApiDocs` sorts the collected apis by path and turns pending model
 * classes into property maps before returning the requested descriptor.
 */
package com.zenretor.controllers;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.DocsApi;
import com.zenretor.controllers.model.DocsApidocs;
import com.zenretor.controllers.model.DocsInfo;
import com.zenretor.controllers.model.DocsModel;
import com.zenretor.controllers.model.DocsOperation;
import com.zenretor.controllers.model.DocsParameter;
import com.zenretor.controllers.model.DocsProperty;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.rest.AuthorizationHandler;
import com.zenretor.rest.Get;
import com.zenretor.rest.HttpMethod;
import com.zenretor.rest.ParameterHandler;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.RequestContext;
import com.zenretor.rest.RequestHandler;
import com.zenretor.workflow.impl.json.Mappings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public class DocsController extends AbstractController {
  
  /**
   * Keys are controller class names with the "Controller" suffix removed, such as "File" for
   * FileController.
   */
  private static Map<String, DocsApidocs> apiDescriptors = new HashMap<>();
  /**
   * Holds classes found since the last `getApiDocs` call that are still waiting to be turned into
   * models.
   */
  private static Set<Class< ? >> modelClasses = new HashSet<>();
  static DocsApidocs resourceListing = null;
  
  public static void initialize(Configuration configuration) {
    resourceListing  = new DocsApidocs()
      .apiVersion("1")
      .swaggerVersion("1.2")
      .info(new DocsInfo()
        .title("Zenvolor Workflow REST API V1")
        .description(String.format("This documentation describes how to use the %s REST API.", "Zenvolor Workflow")));
    
    // Each listed path is "/" plus a key registered by `addApis` below.
    addResource("/File","Files");
    addResource("/Mail","Email");
    addResource("/Case","Cases");
    addResource("/Task","Ad-hoc tasks and workflows");
    addResource("/Workflow","Workflows");
    addResource("/Organization","Organizations");
    addResource("/Service","Services");
    addResource("/User","Users and registrations");

    // Each name gets its own descriptor, whose basePath is the configured base URL followed by
    // "/api/v1".
    addApis(configuration, "File", "Mail", "Case", "Task", "Workflow", "Organization", "Service", "User");
  }

  private static void addResource(String path, String description) {
    resourceListing.apis.add(new DocsApi()
      .path(path)
      .description(description));
  }

  private static void addApis(Configuration configuration, String ... apiNames) {
    for (String apiName : apiNames) {
      apiDescriptors.put(apiName, new DocsApidocs()
        .apiVersion("1")
        .swaggerVersion("1.2")
        .basePath(configuration.getBaseUrl()+"/api/v1"));
    }
  }

  @Get("/docs")
  public synchronized DocsApidocs getResourceListing() {
    return resourceListing;
  }
  
  @Get("/docs/{apiName}")
  public synchronized DocsApidocs getApiDocs(@PathParam("apiName") String controllerName, RequestContext requestContext) {
    // Each call converts whatever classes were collected since the previous call, then swaps in an
    // empty set so they are not converted again. Models added earlier stay in the descriptors.
    if (DocsController.modelClasses!=null) {
      for (DocsApidocs apiDocs: apiDescriptors.values()) {
        Collections.sort(apiDocs.apis, new ApiComparator());
      }

      for (Class<?> modelClass: modelClasses) {
        String modelId = modelClass.getSimpleName();
        DocsModel model = new DocsModel()
          .id(modelId);
          
        model.properties = new LinkedHashMap<>();
        addProperties(modelClass, model.properties);

        // The same `DocsModel` instance is shared by all eight descriptors. This relies on
        // `initialize` having created every one of them.
        apiDescriptors.get("File").models.put(modelId, model);
        apiDescriptors.get("Mail").models.put(modelId, model);
        apiDescriptors.get("Case").models.put(modelId, model);
        apiDescriptors.get("Task").models.put(modelId, model);
        apiDescriptors.get("Workflow").models.put(modelId, model);
        apiDescriptors.get("Organization").models.put(modelId, model);
        apiDescriptors.get("Service").models.put(modelId, model);
        apiDescriptors.get("User").models.put(modelId, model);
      }
      DocsController.modelClasses = new HashSet<>();
    }
    // Returns null for a name that `addApis` never registered.
    return apiDescriptors.get(controllerName);
  }

  public static void addRequestHandler(HttpMethod method, RequestHandler requestHandler) {
    // The api entry is looked up by the handler method's declaring class and route. The `method`
    // argument only labels the operation.
    DocsApi api = findApi(requestHandler.method, requestHandler.route);
    if (api==null) {
      return;
    }
    DocsOperation operation = new DocsOperation()
      .method(method.toString())
      .nickname(requestHandler.route);

    Set<Class<?>> operationModelClasses = new HashSet<>();

    // Sysadmin routes add no parameters, models or operation. `findApi` may still have created an
    // empty api entry for them.
    boolean isSysadmin = false;
    operation.parameters = new ArrayList<>();
    if (requestHandler.authorizationHandler!=null) {
      if (requestHandler.authorizationHandler==AuthorizationHandler.USER) {
        operation.parameters.add(new DocsParameter()
          .paramType("header")
          .description("The authentication token can be obtained from /users/login.")
          .name("Authorization")
          .dataType("string")
          .required(true));
        
      } else if (requestHandler.authorizationHandler==AuthorizationHandler.ORGANIZATION_ADMIN) {
        operation.parameters.add(new DocsParameter()
          .paramType("header")
          .description("The authentication token must belong to an admin of the organization admin. The token can be obtained from /users/login.")
          .name("Authorization")
          .dataType("string")
          .required(true));
        
      } else if (requestHandler.authorizationHandler==AuthorizationHandler.SYS_ADMIN) {
        isSysadmin = true;
      }
    }
    
    if (!isSysadmin) {
      
      if (requestHandler.parameterHandlers!=null) {
        for (ParameterHandler parameterHandler: requestHandler.parameterHandlers) {
          // A handler may add model classes to the set it receives, and may return null to stay
          // out of the parameter list.
          DocsParameter parameter = parameterHandler.createDocsParameter(operationModelClasses);
          if (parameter != null) {
            operation.parameters.add(parameter);
          }
        }
      }
      
      Class<?> returnType = requestHandler.method.getReturnType();
      // Only return types from com.zenretor packages become models. Other return types, such as
      // String, leave the operation type unset.
      if (returnType.getName().startsWith("com.zenretor")) {
        operation.type = returnType.getSimpleName();
        modelClasses.add(returnType);
      }

      modelClasses.addAll(operationModelClasses);
      
      api.operations.add(operation);
    }
  }

  /**
   * Orders apis alphabetically by path string, so "/cases" sorts before "/cases/{id}".
   */
  private static class ApiComparator implements Comparator<DocsApi> {

    @Override
    public int compare(DocsApi o1, DocsApi o2) {
      return o1.path.compareTo(o2.path);
    }
  }

  private static DocsApi findApi(Method method, String route) {
    String controllerName = method.getDeclaringClass().getSimpleName();
    // Drops the suffix: "CaseController" becomes "Case". A class name shorter than "Controller"
    // would make `substring` throw.
    controllerName = controllerName.substring(0, controllerName.length() - "Controller".length());
    DocsApidocs docsApidocs = apiDescriptors.get(controllerName);
    if (docsApidocs==null) {
      return null;
    }
    // One `DocsApi` exists per route, so GET and POST on the same route share an entry. An unseen
    // route is appended and returned.
    for (DocsApi docsApi: docsApidocs.apis) {
      if ( docsApi.path.equals(route) ) {
        return docsApi;
      }
    }
    DocsApi api = new DocsApi().path(route);
    docsApidocs.apis.add(api);
    return api;
  }
  
  /**
   * Recurses to the superclass first, so inherited fields are inserted into the `LinkedHashMap`
   * before the subclass's own fields.
   */
  void addProperties(Class<?> modelClass, Map<String, DocsProperty> properties) {
    if (modelClass.getSuperclass()!=null) {
      addProperties(modelClass.getSuperclass(), properties);
    }
    
    Mappings mappings = resolve(StreamMapper.class).getMappings();
    
    for (Field modelField: modelClass.getDeclaredFields()) {
      // Static fields are constants, not model properties.
      if (Modifier.isStatic(modelField.getModifiers())) {
        continue;
      }
      // Fields are only documented when isIgnored returns false.
      if (mappings.isIgnored(modelField)) {
        continue;
      }

      DocsProperty property = new DocsProperty();

      Class<?> type = modelField.getType();

      if (type.equals(String.class)) {
        property.type("string");

      } else if (type.equals(ObjectId.class)) {
        property.type("object-id");
        
      } else if (type.equals(Date.class)) {
        property.type("string");
        property.format("date");
        
      } else if (type.equals(Boolean.class)) {
        property.type("boolean");
        
      } else if (Collection.class.isAssignableFrom(type)) {
        property.type("array");
        // Collection fields must declare a concrete class type argument, such as `List<String>`,
        // for these casts to hold.
        ParameterizedType genericType = (ParameterizedType) modelField.getGenericType();
        Class<?> typeArg = (Class<?>) genericType.getActualTypeArguments()[0];
        Map<String,String> items = new HashMap<>();
        // String and ObjectId elements are both referenced as "string". Other elements use their
        // simple name, so `List<Task>` gives a `$ref` of "Task".
        if (String.class.equals(typeArg) || ObjectId.class.equals(typeArg)) {
          items.put("$ref", "string");
        } else {
          items.put("$ref", typeArg.getSimpleName());
        }
        property.items(items);

      } else {
        // Any other type uses its simple name, so an int field gives "int" and a Long field gives
        // "Long".
        property.type(type.getSimpleName());

      }

      // A subclass field with the same name as an inherited one replaces its value but keeps the
      // position of the first insertion.
      properties.put(modelField.getName(), property);
    }
  }

}
