/*
 * Process event recorded when a workflow activity sends an email. It keeps the sent mail's id and
 * exposes it through the EmailEvent interface.
 */
package com.zenretor.model.events;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.bson.types.ObjectId;

@TypeName("email")
public class SendEmailEvent extends ProcessEvent implements EmailEvent {
  
  @Deprecated
  public ObjectId mailId;

  public SendEmailEvent() { }

  public SendEmailEvent(ActivityInstanceImpl activityInstance, ObjectId mailId) {
    // The mail id may be null, and getEmailId then returns null.
    super(activityInstance);
    this.mailId = mailId;
  }

  public SendEmailEvent mailId(ObjectId mailId) {
    this.mailId = mailId;
    return this;
  }
  
  @Override
  public ObjectId getEmailId() {
    // Returns the deprecated mailId field.
    return mailId;
  }
}
