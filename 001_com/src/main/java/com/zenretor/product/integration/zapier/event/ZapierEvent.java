/*
 * Defines a process event, tagged with the JSON type name "zapierConnector", that carries a form
 * instance on top of what ProcessEvent takes from an activity instance. formInstance sets the form
 * and returns the event for chaining.
 */
package com.zenretor.product.integration.zapier.event;

import com.zenretor.model.events.ProcessEvent;
import com.zenretor.product.form.FormInstance;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

@TypeName("zapierConnector")
public class ZapierEvent extends ProcessEvent {

  protected FormInstance form;

  public ZapierEvent() {}

  public ZapierEvent(ActivityInstanceImpl activityInstanceImpl) {
    super(activityInstanceImpl);
  }

  public FormInstance getForm() {
    return form;
  }

  public void setForm(FormInstance form) {
    this.form = form;
  }

  public ZapierEvent formInstance(FormInstance formInstance) {
    this.form = formInstance;
    return this;
  }
}
