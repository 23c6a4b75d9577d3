package com.zenretor.product.activities.script;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Script;

import java.util.Iterator;
import java.util.Map;

/**
 * Workflow model for a JavaScript activity: the script with its mappings from script variable
 * names to workflow variable ids, and the values a test run of the script uses.
 */
@TypeName("scriptTask")
@BpmnElement("scriptTask")
public class ScriptTask extends Activity implements FeatureComponent, Checkable {

  protected Script script;
  /** Values by script variable name for a test run from the editor. */
  protected Map<String, TypedValue> testValues;

  @Override
  public String getFeature() {
    return "Activity.Javascript";
  }

  /**
   * Mappings follow the new ids of their variables; mappings to variables that are not in the
   * workflow are removed, and so are typed test values that do not pass the check of their type.
   */
  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (script != null && script.getMappings() != null) {
      Iterator<Map.Entry<String, String>> mappings = script.getMappings().entrySet().iterator();
      while (mappings.hasNext()) {
        Map.Entry<String, String> mapping = mappings.next();
        String variableId = ctx.lookupReplacementId(mapping.getValue());
        if (variableId == null) {
          mappings.remove();
        } else {
          mapping.setValue(variableId);
        }
      }
    }
    if (testValues != null) {
      testValues.values().removeIf(testValue -> testValue != null && testValue.getDataType() != null
        && testValue.getValue() != null && ctx.checkTypedValue(testValue) == null);
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  public Script getScript() {
    return script;
  }

  public Map<String, TypedValue> getTestValues() {
    return testValues;
  }

  /** The script and its mappings have no BPMN form, so they are kept as JSON. */
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    Binding<Script> scriptBinding = r.readBinding("script", Script.class);
    if (scriptBinding != null && scriptBinding.getValue() != null) {
      this.script = scriptBinding.getValue();
    }
    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    if (script != null) {
      w.startExtensionElements();
      w.writeBinding("script", new Binding<Script>().value(script));
      w.endExtensionElements();
    }
  }
}
