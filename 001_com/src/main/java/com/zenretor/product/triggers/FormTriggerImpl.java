package com.zenretor.product.triggers;

import com.zenretor.model.events.CaseCreateEvent;
import com.zenretor.product.form.FormBindings;
import com.zenretor.product.form.FormFieldUpdate;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Map;

/**
 * Runtime side of FormTrigger: the submitted start form, given as trigger data by field id, fills
 * the variables its fields are bound to.
 */
public class FormTriggerImpl extends AbstractTriggerImpl<FormTrigger> {

  /** Null when the trigger has no form. */
  public FormBindings formBindings;

  public FormTriggerImpl() {
    super(FormTrigger.class);
  }

  @Override
  public void parse(WorkflowImpl workflow, FormTrigger trigger, WorkflowParser parser) {
    super.parse(workflow, trigger, parser);
    if (trigger.getForm() != null) {
      formBindings = new FormBindings(trigger.getForm(), parser);
    }
  }

  /**
   * A value that doesn't fit its field refuses the start. The case creation event gets the form as
   * it was submitted.
   */
  @Override
  public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    super.applyTriggerData(workflowInstance, triggerInstance);
    Map<String, TypedValue> data = triggerInstance.getData();
    if (data != null && formBindings != null) {
      for (Map.Entry<String, TypedValue> fieldValue : data.entrySet()) {
        FormInstanceField field = new FormInstanceField()
          .id(fieldValue.getKey())
          .value(fieldValue.getValue() != null ? fieldValue.getValue().getValue() : null);
        FormFieldUpdate formFieldUpdate = new FormFieldUpdate(field, workflowInstance);
        formBindings.applyFormFieldValue(formFieldUpdate);
        if (formFieldUpdate.getErrorMessage() != null) {
          throw new BadRequestException("Field " + fieldValue.getKey() + " has invalid value: " + formFieldUpdate.getErrorMessage());
        }
      }
    }
    CaseCreateEvent caseCreateEvent = triggerInstance.getEvent();
    if (caseCreateEvent != null && (formBindings != null || data != null)) {
      caseCreateEvent.form(formBindings != null ? formBindings.createFormInstance(workflowInstance) : new FormInstance(data));
    }
  }
}
