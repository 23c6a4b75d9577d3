package com.zenretor.product.activities.script;

import com.zenretor.model.Organization;
import com.zenretor.workflow.api.workflow.Script;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

public interface ScriptService {
  /** returns a compiled version of the script that can be run later */
  ScriptImpl compile(Script script, WorkflowParser parser);
  /** executes a given script */
  ScriptResult run(ScopeInstanceImpl scopeInstance, ScriptImpl script, Organization organization);
  /** checks that the required Javascript execution service is configured */
  boolean isProperlyConfigured();
  /** returns the name of the configured Javascript execution service */
  String getName();
}
