/*
 * A parse listener that compiles a workflow's optional name template. When the parsed workflow has
 * a "nameTemplate" property, it is compiled as a case-name text template and stored on the runtime
 * workflow as "nameTemplateCompiled".
 */
package com.zenretor.product.engine;

import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.WorkflowParseListener;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

public class CaseNameCompiler implements WorkflowParseListener {

  @Override
  public void workflowParsed(AbstractWorkflow workflow, WorkflowImpl workflowImpl, WorkflowParser parser) {
    String caseNameTemplateSource = (String) workflow.getProperty("nameTemplate");
    // Workflows without the property are left unchanged, so nothing is stored under the compiled
    // key.
    if (caseNameTemplateSource!=null) {
      TextTemplate caseNameTemplateCompiled = parser.parseTextTemplate(caseNameTemplateSource, Hint.CASE_NAME_TEMPLATE);
      workflowImpl.setProperty("nameTemplateCompiled", caseNameTemplateCompiled);
    }
  }
}
