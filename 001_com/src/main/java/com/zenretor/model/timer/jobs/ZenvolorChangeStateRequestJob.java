/*
 * An HTTP request job that posts a "changeState" action, with case, workflow, activity and
 * organization identifiers, as a form to the account's "/p/zenretor-action" endpoint. Its due date
 * is set slightly in the past so it is due at once. The first run happens directly when the
 * workflow instance reports that it is unlocked.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.model.Organization;
import com.zenretor.model.service.zenvolor.ZenvolorAccount;
import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.UnlockListener;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

@TypeName("zenvolorChangeStateRequest")
public class ZenvolorChangeStateRequestJob extends HttpRequestJob implements UnlockListener {
  
  /**
   * A LinkedHashMap keeps the form fields in insertion order when setRequestBodyForm encodes them.
   */
  Map<String,Object> data;
  
  public ZenvolorChangeStateRequestJob() {
  }

  public ZenvolorChangeStateRequestJob(ZenvolorAccount zenvolorAccount, Organization organization, ActivityInstanceImpl activityInstance) {
    Case caze = Case.getCase(activityInstance);
    // Ten milliseconds before now makes the job already due when it is stored.
    this.dueDate = Time.now().minusMillis(10);
    this.url = zenvolorAccount.getBaseUrl()+"/p/zenretor-action";
    this.data = new LinkedHashMap<>();
    this.data.put("caseId", caze.getId());
    this.data.put("workflowInstanceId", activityInstance.getWorkflowInstance().getId().getInternal());
    this.data.put("activityInstanceId", activityInstance.getId());
    this.data.put("organizationId", organization.id);
    this.data.put("organizationKey", organization.key);
    this.data.put("actionKey", "changeState");
  }

  /**
   * trigger the first job invocation
   */
  @Override
  public void unlocked(WorkflowInstanceImpl workflowInstance) {
    execute();
  }

  @Override
  public void setRequestBody(HttpRequestBase request) throws UnsupportedEncodingException {
    // The base job calls this to fill the request, and the map built in the constructor becomes
    // the form body.
    setRequestBodyForm(request, data);
  }
}
