/*
 * Runs workflow scripts by posting them as JSON to an external JavaScript execution server and
 * reading its JSON reply into a ScriptResult. brew must run before anything else, because it sets
 * the mapper, type descriptor controller, token store and server URL that the other methods
 * dereference. compile only wraps the script text and its variable mappings. run resolves the
 * mapped variables from the scope chain, creates an access token for the organization and case,
 * makes the HTTP call and deletes the token once executeScript returns. Transport and parsing
 * failures come back as ScriptResult errors rather than exceptions.
 */
package com.zenretor.product.activities.script;

import com.zenretor.Configuration;
import com.zenretor.controllers.TypeDescriptorController;
import com.zenretor.model.Organization;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.product.task.Case;
import com.zenretor.product.types.CaseIdTypeImpl;
import com.zenretor.workflow.api.workflow.Script;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.VariableInstanceImpl;
import com.zenvolor.workflow.identity.ScriptAccessToken;
import com.zenvolor.workflow.identity.stores.TokenStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJsScriptService implements ScriptService, Brewable {

  private static final Logger log = LoggerFactory.getLogger(NodeJsScriptService.class);

  /**
   * Null when the configuration yields no usable value, which makes isProperlyConfigured return
   * false.
   */
  private String javaScriptServerUrl;
  private StreamMapper jsonStreamMapper;
  private TypeDescriptorController typeDescriptorController;
  private TokenStore tokenStore;


  @Override
  public void brew(Brewery brewery) {
    jsonStreamMapper = brewery.get(StreamMapper.class);
    typeDescriptorController = brewery.get(TypeDescriptorController.class);
    Configuration config = brewery.get(Configuration.class);
    javaScriptServerUrl = config.getNonEmptyStringOrNull("zenretor.javascript.server.url");
    tokenStore = brewery.get(TokenStore.class);
  }

  @Override
  public boolean isProperlyConfigured() {
    return javaScriptServerUrl != null;
  }

  @Override
  public String getName() {
    return "Node.js JavaScript";
  }

  /**
   * Nothing is compiled here: the raw script text is kept and sent unchanged on every run, so
   * errors in the script can only be reported by the server at run time.
   */
  @Override
  public ScriptImpl compile(Script script, WorkflowParser parser) {
    ScriptImpl scriptImpl = new ScriptImpl();
    scriptImpl.scriptService = this;
    scriptImpl.compiledScript = script.getScript();
    scriptImpl.mappings = script.getMappings();
    return scriptImpl;
  }

  @Override
  public ScriptResult run(ScopeInstanceImpl scopeInstance, ScriptImpl script, Organization organization) {
    Map<String, Object> variables = scriptVariables(scopeInstance, script);
    Case caze = Case.getCase(scopeInstance);
    // A null script is passed on as null, so executeScript returns a skipped result without
    // contacting the server, although a token is still created and deleted.
    return run(variables, (script.compiledScript!=null ? script.compiledScript.toString() : null), caze, organization);
  }

  public ScriptResult run(Map<String, ?> variables, String compiledScript, Case caze, Organization organization) {
    // the token is only valid during execution of this script
    ScriptAccessToken token = tokenStore.createToken(organization.getId(), caze!=null ? caze.getId() : null);
    ScriptResult scriptResult = executeScript(compiledScript, variables, organization, token);
    tokenStore.delete(token);
    return scriptResult;
  }

  /**
   * A new default client is created for each call and closed quietly in the outer finally. The
   * HTTP status is never checked, so any response body is parsed as a ScriptResult.
   */
  public ScriptResult executeScript(String script, Map<String, ?> variables, Organization organization, ScriptAccessToken token) {
    if (script != null) {
      CloseableHttpClient httpClient = HttpClients.createDefault();
      HttpPost request = postRequest(script, variables, organization, token);

      try {
        logRequest(request, token);
        CloseableHttpResponse response = httpClient.execute(request);
        // Any failure while reading or mapping the body, such as a non-JSON error page, is caught
        // here. The IOException from execute, or from response.close in the inner finally, falls
        // through to the outer catch.
        try {
          HttpEntity entity = response.getEntity();
          InputStream jsonResponse = entity.getContent();
          String json = IOUtils.toString(jsonResponse, StandardCharsets.UTF_8);
          logResponse(response, json);
          return jsonStreamMapper.readString(json, ScriptResult.class);
        } catch (Exception e) {
          // report the root cause of the failure
          Throwable cause = e;
          // Walks to the innermost cause, so a mapping exception that wraps a JSON syntax error
          // reports the syntax error's message.
          while (cause.getCause() != null) {
            cause = cause.getCause();
          }
          log.debug("Failed to parse script result: " + cause.getMessage(), e);
          ScriptResult result = new ScriptResult();
          result.setError(cause.getMessage());
          return result;
        } finally {
          response.close();
        }
      } catch (IOException e) {
        log.error("ScriptTask execution failed: " + e);
        return new ScriptResult("JavaScript execution server temporary unavailable, retrying later.", e.getMessage());
      } finally {
        IOUtils.closeQuietly(httpClient);
      }
    }
    else {
      log.debug("Script is null.");
      return new ScriptResult("JavaScript execution was skipped.", "No script was provided.");
    }
  }

  /**
   * StringEntity content can be read more than once, so reading it here for the log does not
   * consume the body that execute later sends.
   */
  private static void logRequest(HttpEntityEnclosingRequestBase request, ScriptAccessToken token) {
    String body = format(request.getEntity());
    // keep the access token secret out of the log
    String secret = token.getSecret();
    // An empty secret is skipped because String.replace with an empty target would insert ***
    // between every character of the body.
    if (secret != null && !secret.isEmpty()) {
      body = body.replace(secret, "***");
    }
    log.debug(String.format("%s %s >>> %s", request.getMethod(), request.getURI(), body));
  }

  private static void logResponse(HttpResponse response, Object jsonResponse) {
    log.debug(String.format("%s <<< %s", response.getStatusLine(), jsonResponse));
  }

  /**
   * Returns an empty string for a missing entity; on a read failure it logs the error and returns
   * whatever was copied before it.
   */
  private static String format(HttpEntity entity) {
    if (entity == null) {
      return "";
    }
    StringWriter writer = new StringWriter();
    try {
      IOUtils.copy(entity.getContent(), writer);
    } catch (IOException e) {
      log.error("Cannot convert {} entity: {}", entity.getContentType(), e.getMessage());
    }
    return writer.toString();
  }

  /**
   * The body is serialized once into a UTF-8 StringEntity, which matches the charset declared in
   * the Content-Type header.
   */
  private HttpPost postRequest(String script, Map<String, ?> variableValues, Organization organization, ScriptAccessToken token) {
    HttpPost post = new HttpPost(javaScriptServerUrl + "/execute");
    post.addHeader("Content-Type", "application/json; charset=utf-8");

    Map<String, Object> requestJson = new HashMap<>();
    requestJson.put("organization", organization.key);
    requestJson.put("script", script);
    requestJson.put("variables", variableValues);
    requestJson.put("typeDescriptors", typeDescriptorController.getTypeDescriptors(organization));
    requestJson.put("token", token.getSecret());

    post.setEntity(new StringEntity(jsonStreamMapper.write(requestJson), StandardCharsets.UTF_8));
    return post;
  }


  /**
   * Each mapping key becomes a script variable holding a map with type and value. For example,
   * mappings {amount: orderTotal} with orderTotal present in the scope chain give {amount: {type:
   * its serialized type, value: its value}}. An unknown id still produces an entry, but with an
   * empty map. Without mappings, the result is an empty map.
   */
  private Map<String, Object> scriptVariables(ScopeInstanceImpl scopeInstance, ScriptImpl script) {
    Map<String, Object> variables = new HashMap<>();
    if (script.mappings!=null && !script.mappings.isEmpty()) {
      Map<String, VariableInstanceImpl> variableInstances = new HashMap<>();
      // Variables are collected from the outermost scope inward, so on a name clash the nearest
      // scope's instance wins, because putAll overwrites.
      collectVariableInstances(variableInstances, scopeInstance);
      for (String scriptVariableName: script.mappings.keySet()) {
        Map<String, Object> variable = new HashMap<>();
        String variableId = script.mappings.get(scriptVariableName);
        // a recognized "variable" is case which is passed to the script as a case id data type
        if ("case".equals(variableId)) {
          variable.put("type", new CaseIdTypeImpl().serialize());
          // If the scope has no case, the value is null.
          Case caze = Case.getCase(scopeInstance);
          variable.put("value", caze!=null ? caze.getId() : null);
        }
        else {
          VariableInstanceImpl variableInstance = variableInstances.get(variableId);
          if (variableInstance!=null) {
            variable.put("type", variableInstance.type.serialize());
            variable.put("value", variableInstance.getValue());
          }
        }

        variables.put(scriptVariableName, variable);
      }
    }
    return variables;
  }

  private void collectVariableInstances(Map<String, VariableInstanceImpl> variables, ScopeInstanceImpl scope) {
    if (scope.parent != null) {
      // The recursion reaches the root before any putAll runs, so inner scopes are applied last.
      collectVariableInstances(variables, scope.parent);
    }
    if (scope.variableInstancesMap!=null) {
      variables.putAll(scope.variableInstancesMap);
    }
  }
}
