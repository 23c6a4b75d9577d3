/*
 * Executes the set-model-state task. execute records an action instance that ties the
 * organization, workflow, case, workflow instance and activity instance to the task's
 * configuration and input values, and saves it. It then looks up the organization's Zenvolor
 * account and registers a state-change request job as an unlock listener on the workflow instance.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.Organization;
import com.zenretor.model.service.ActionInstance;
import com.zenretor.model.timer.jobs.ZenvolorChangeStateRequestJob;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.db.stores.ActionInstanceStore;
import com.zenretor.product.task.Case;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.Map;

import org.bson.types.ObjectId;

public class ZenvolorChangeStateActivityImpl extends AbstractActivityType<ZenvolorChangeStateActivity> {

  public static final String ACTION_KEY_CHANGE_STATE = "changeState";

  public ZenvolorChangeStateActivityImpl() {
    super(ZenvolorChangeStateActivity.class);
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {

    // The organization comes from the current request context, so execute needs an authenticated
    // request in progress.
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    Map<String, TypedValue> parameterValues = activityInstance.getInputValues();
    Case caze = Case.getCase(activityInstance);
    // An activity outside a case gets a null caseId on its action instance.
    ObjectId caseId = caze != null ? caze.getId() : null;

    ActionInstance actionInstance = new ActionInstance()
            .id(new ObjectId())
            .organizationId(organization.id)
            .serviceKey("zenvolor")
            .actionKey(ACTION_KEY_CHANGE_STATE)
            .editorWorkflowId(new ObjectId(activityInstance.getWorkflow().getSourceWorkflowId()))
            .caseId(caseId)
            .workflowInstanceId(new ObjectId(activityInstance.getWorkflowInstance().getId().getInternal()))
            .activityInstanceId(activityInstance.getId())
            .configuration(activity.configuration)
            .inputValues(parameterValues);

    // The action instance is saved before the job is created, so its record exists when the
    // listener is invoked.
    resolve(ActionInstanceStore.class).save(actionInstance);

    ZenvolorAccount account = resolve(AccountStore.class).findZenvolorAccountByOrganizationId(organization.id);

    ZenvolorChangeStateRequestJob notification = new ZenvolorChangeStateRequestJob(account, organization, activityInstance);

    activityInstance.workflowInstance.addUnlockListener(notification);
  }


}
