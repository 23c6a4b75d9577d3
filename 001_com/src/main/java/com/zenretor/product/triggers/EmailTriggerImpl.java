/*
 * Copies data from a fired trigger into a workflow instance after the base class applies its own
 * handling. An email id in the trigger data is stored in the variable the trigger names, and any
 * case-create event on the trigger instance gets the email, its id and an attachment flag.
 */
package com.zenretor.product.triggers;

import com.zenretor.model.Email;
import com.zenretor.model.events.CaseCreateEvent;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Map;

import org.bson.types.ObjectId;

public class EmailTriggerImpl extends AbstractTriggerImpl<EmailTrigger> {

  public EmailTriggerImpl() {
    super(EmailTrigger.class);
  }

  @Override
  public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    super.applyTriggerData(workflowInstance, triggerInstance);

    Map<String, TypedValue> data = triggerInstance.getData();
    // The email id is copied only if the trigger names a target variable for it; without
    // trigger data the case event is also left untouched.
    if (data != null) {
      TypedValue emailIdTypedValue = data.get("emailId");
      // The cast expects the "emailId" entry to hold an ObjectId; a value of another type throws
      // ClassCastException.
      ObjectId emailId = emailIdTypedValue != null ? (ObjectId)emailIdTypedValue.getValue() : null;
      if (emailId != null && trigger.emailId != null) {
        workflowInstance.setVariableValue(trigger.emailId, emailId);
      }

      CaseCreateEvent caseCreateEvent = triggerInstance.getEvent();
      if (caseCreateEvent != null) {
        // The email object is read under the Email class's full name, a separate key from
        // "emailId".
        Email email = (Email)triggerInstance.getData(Email.class.getName());
        // With no email, the id and email are both set to null; hasAttachments is true only for a
        // non-empty attachment list and null otherwise, never false.
        caseCreateEvent.emailId(email != null ? email.id : null)
                       .email(email)
                       .hasAttachments(email != null && email.attachmentIds != null && !email.attachmentIds.isEmpty() ? true : null);
      }

    }
  }
}
