/*
 * Runtime side of the Zenvolor message trigger, typed to ZenvolorMessageTrigger. Parsing runs the
 * base parse and then records the workflow's organization id. When a trigger fires, the base class
 * applies the trigger data first, and then setVariableValues is called with the same workflow
 * instance and trigger instance.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.Organization;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import org.bson.types.ObjectId;

public class ZenvolorMessageTriggerImpl extends AbstractTriggerImpl<ZenvolorMessageTrigger> {

  ObjectId organizationId;

  public ZenvolorMessageTriggerImpl() {
    super(ZenvolorMessageTrigger.class);
  }

  @Override
  public void parse(WorkflowImpl workflow, ZenvolorMessageTrigger trigger, WorkflowParser parser) {
    super.parse(workflow, trigger, parser);
    this.organizationId = Organization.getOrganizationIdObjectId(workflow);
  }

  @Override
  public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    super.applyTriggerData(workflowInstance, triggerInstance);
    setVariableValues(workflowInstance, triggerInstance);
  }
}
