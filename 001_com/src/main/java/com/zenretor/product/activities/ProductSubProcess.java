/*
 * Marks a BPMN subProcess as a product activity under a licensed feature. When cleaning leftover
 * BPMN, it first removes calledElement in the BPMN 2.0 model namespace, then runs the parent's
 * cleanup.
 */
package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.workflow.api.activities.SubProcess;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.json.TypeName;

@TypeName("productSubProcess")
@BpmnElement("subProcess")
public class ProductSubProcess extends SubProcess implements FeatureComponent {

  @Override
  public void cleanUnparsedBpmn() {
    // Leftover BPMN may be absent, in which case only the parent cleanup runs.
    if (bpmn!=null) {
      bpmn.removeAttribute("http://www.omg.org/spec/BPMN/20100524/MODEL", "calledElement");
    }
    super.cleanUnparsedBpmn();
  }

  @Override
  public String getFeature() {
    return "Activity.SubProcess";
  }

}
