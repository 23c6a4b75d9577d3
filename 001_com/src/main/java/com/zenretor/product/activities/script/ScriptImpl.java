/*
 * Holds a parsed script with the service that runs it, its source object and the mapping from
 * script variable names to workflow variable ids. run takes the organization as an argument, while
 * evaluate takes the authenticated one from the current request context.
 */
package com.zenretor.product.activities.script;

import com.zenretor.model.Organization;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import java.util.Map;

public class ScriptImpl {
  public ScriptService scriptService;
  public Object compiledScript;
  public Map<String, String> mappings;
  public DataTypeImpl expectedResultType;
  public boolean readOnly;

  public boolean evaluate(ScopeInstanceImpl scopeInstance) {
    RequestContext requestContext = RequestContext.current();
    Organization organization = requestContext.getAuthenticatedOrganization();

    ScriptResult scriptResult = scriptService.run(scopeInstance, this, organization);
    Object resultValue = (scriptResult!=null ? scriptResult.result : null);
    // Only a non-null result other than Boolean.FALSE counts as true, so null, a missing
    // ScriptResult or false give false, while 0 or an empty string give true.
    return ! Boolean.FALSE.equals(resultValue) && resultValue != null;
  }

  public ScriptResult run(ScopeInstanceImpl scopeInstance, Organization organization) {
    return scriptService.run(scopeInstance, this, organization);
  }
}
