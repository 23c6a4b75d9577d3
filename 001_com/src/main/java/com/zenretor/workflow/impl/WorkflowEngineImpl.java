package com.zenretor.workflow.impl;

import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.mongo.WorkflowStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.WorkflowEngine;
import com.zenretor.workflow.api.model.Deployment;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.api.query.WorkflowInstanceQuery;
import com.zenretor.workflow.api.query.WorkflowQuery;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.activity.types.SubProcessImpl;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys workflows and runs their instances. A workflow instance is locked while it runs: it is
 * created locked by startInitialize, or locked with lockWorkflowInstanceWithRetry before a message
 * is sent to it. When it waits again or has ended it is stored and unlocked. Asynchronous
 * activities are executed by the ExecutorService in the dependencies (the synchronous or the
 * asynchronous one); the workflow instance stays locked until they are done.
 */
public class WorkflowEngineImpl implements WorkflowEngine, WorkflowInstanceImpl.Engine, Brewable {

  private static final Logger log = LoggerFactory.getLogger(WorkflowEngineImpl.class);

  protected Dependencies dependencies;
  protected WorkflowStore workflowStore;
  protected WorkflowInstanceStore workflowInstanceStore;
  protected ExecutorService executorService;
  protected List<WorkflowExecutionListener> workflowExecutionListeners = new CopyOnWriteArrayList<>();
  /** Parsed workflows by workflow id. A deployed workflow never changes, so they are kept. */
  protected Map<String,WorkflowImpl> workflowImpls = new ConcurrentHashMap<>();

  public WorkflowEngineImpl() {
  }

  @Override
  public void brew(Brewery brewery) {
    this.dependencies = brewery.get(Dependencies.class);
    this.workflowStore = brewery.get(WorkflowStore.class);
    this.workflowInstanceStore = brewery.get(WorkflowInstanceStore.class);
    this.executorService = brewery.getOpt(ExecutorService.class);
    if (executorService == null) {
      executorService = new SynchronousExecutorService();
    }
  }

  public void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
    workflowExecutionListeners.add(workflowExecutionListener);
  }

  @Override
  public List<WorkflowExecutionListener> getWorkflowExecutionListeners() {
    return workflowExecutionListeners;
  }

  public WorkflowStore getWorkflowStore() {
    return workflowStore;
  }

  public WorkflowInstanceStore getWorkflowInstanceStore() {
    return workflowInstanceStore;
  }

  /**
   * Parses the workflow and, without parse errors, stores it as a new workflow with a new id and
   * create time and tells its trigger it was published. The deployment reports the parse issues.
   */
  public Deployment deployWorkflow(ExecutableWorkflow workflow) {
    WorkflowId workflowId = new WorkflowId(new ObjectId().toString());
    workflow.setId(workflowId);
    workflow.setCreateTime(Time.now());
    WorkflowParser parser = new WorkflowParser(dependencies);
    WorkflowImpl workflowImpl = parser.parse(workflow);
    String issueReport = parser.getIssueReport();
    if (issueReport.isEmpty()) {
      issueReport = null;
    }
    if (parser.hasErrors()) {
      log.debug("Workflow not deployed: " + issueReport);
      workflow.setId(null);
      return new Deployment(null, issueReport, true);
    }
    workflowStore.insertWorkflow(workflow);
    workflowImpls.put(workflowId.getInternal(), workflowImpl);
    if (workflowImpl.trigger != null) {
      workflowImpl.trigger.published(workflowImpl);
    }
    return new Deployment(workflowId, issueReport, false);
  }

  /** The parsed workflow with the id, or null when it isn't deployed. */
  public WorkflowImpl findWorkflowImpl(WorkflowId workflowId) {
    WorkflowImpl workflowImpl = workflowImpls.get(workflowId.getInternal());
    if (workflowImpl == null) {
      List<ExecutableWorkflow> workflows = workflowStore.findWorkflows(new WorkflowQuery().workflowId(workflowId));
      if (workflows.isEmpty()) {
        return null;
      }
      WorkflowParser parser = new WorkflowParser(dependencies);
      workflowImpl = parser.parse(workflows.get(0));
      if (parser.hasErrors()) {
        log.warn("Deployed workflow " + workflowId + " has parse errors: " + parser.getIssueReport());
      }
      workflowImpls.put(workflowId.getInternal(), workflowImpl);
    }
    return workflowImpl;
  }

  /**
   * A new workflow instance of the workflow the trigger instance names (by id, or else the latest
   * one deployed from its source workflow) with the trigger data applied. It is locked and not yet
   * stored or started: startExecute does that. A sub-process passes the ids of the calling workflow
   * and activity instance as transient data.
   */
  public WorkflowInstanceImpl startInitialize(TriggerInstance triggerInstance) {
    WorkflowId workflowId = triggerInstance.getWorkflowId();
    if (workflowId == null && triggerInstance.getSourceWorkflowId() != null) {
      workflowId = workflowStore.findLatestWorkflowIdBySource(triggerInstance.getSourceWorkflowId());
    }
    WorkflowImpl workflow = workflowId != null ? findWorkflowImpl(workflowId) : null;
    NotFoundException.checkNotNull(workflow, "No workflow found for workflow id %s or source workflow id %s", triggerInstance.getWorkflowId(), triggerInstance.getSourceWorkflowId());
    WorkflowInstanceId workflowInstanceId = triggerInstance.getWorkflowInstanceId() != null
      ? triggerInstance.getWorkflowInstanceId()
      : new WorkflowInstanceId(new ObjectId().toString());
    WorkflowInstanceImpl workflowInstance = new WorkflowInstanceImpl(dependencies, workflow, workflowInstanceId);
    Map<String,Object> transientData = triggerInstance.getTransientData();
    if (transientData != null && transientData.get(SubProcessImpl.KEY_CALLING_WORKFLOW_INSTANCE_ID) instanceof WorkflowInstanceId) {
      workflowInstance.callingWorkflowInstanceId = (WorkflowInstanceId) transientData.get(SubProcessImpl.KEY_CALLING_WORKFLOW_INSTANCE_ID);
      workflowInstance.callingActivityInstanceId = (String) transientData.get(SubProcessImpl.KEY_CALLING_ACTIVITY_INSTANCE_ID);
    }
    if (workflow.trigger != null) {
      workflow.trigger.applyTriggerData(workflowInstance, triggerInstance);
    } else {
      applyTriggerData(workflowInstance, triggerInstance);
    }
    return workflowInstance;
  }

  /**
   * Without a trigger, transient data becomes transient properties and data is set on the
   * variables with the same ids.
   */
  protected void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    if (triggerInstance.getTransientData() != null) {
      for (Map.Entry<String,Object> transientData : triggerInstance.getTransientData().entrySet()) {
        workflowInstance.setTransientProperty(transientData.getKey(), transientData.getValue());
      }
    }
    Map<String,TypedValue> data = triggerInstance.getData();
    if (data != null && workflowInstance.workflow.variables != null) {
      for (Map.Entry<String,TypedValue> entry : data.entrySet()) {
        if (workflowInstance.workflow.variables.containsKey(entry.getKey())) {
          workflowInstance.setVariableValue(entry.getKey(), entry.getValue() != null ? entry.getValue().getValue() : null);
        }
      }
    }
  }

  /**
   * Stores the workflow instance from startInitialize and runs it until it waits or ends, then
   * stores and unlocks it.
   */
  public void startExecute(WorkflowInstanceImpl workflowInstance) {
    workflowInstanceStore.insertWorkflowInstance(workflowInstance);
    execute(workflowInstance, workflowInstance::start);
  }

  /** Locks the workflow instance the message names and sends the message to it. */
  @Override
  public void send(Message message) {
    WorkflowInstanceImpl workflowInstance = lockWorkflowInstanceWithRetry(message.getWorkflowInstanceId());
    BadRequestException.checkNotNull(workflowInstance, "Couldn't lock workflow instance %s", message.getWorkflowInstanceId());
    send(message, workflowInstance);
  }

  /**
   * Hands the message to the waiting activity instance it names, with its transient data as
   * transient properties of the locked workflow instance, then stores and unlocks the workflow
   * instance. A message for an activity instance that has ended is ignored.
   */
  public void send(Message message, WorkflowInstanceImpl workflowInstance) {
    ActivityInstanceImpl activityInstance = workflowInstance.findActivityInstance(message.getActivityInstanceId());
    if (activityInstance == null || activityInstance.isEnded()) {
      workflowInstanceStore.unlockWorkflowInstance(workflowInstance);
      BadRequestException.checkNotNull(activityInstance, "Activity instance '%s' not found in workflow instance %s", message.getActivityInstanceId(), workflowInstance.getId());
      log.debug("Activity instance " + activityInstance + " has ended, message ignored");
      return;
    }
    if (message.getTransientData() != null) {
      for (Map.Entry<String,Object> transientData : message.getTransientData().entrySet()) {
        workflowInstance.setTransientProperty(transientData.getKey(), transientData.getValue());
      }
    }
    execute(workflowInstance, () -> activityInstance.activity.activityType.message(activityInstance, message));
  }

  /**
   * Runs the work on the locked workflow instance. Then the asynchronous work it led to goes to the
   * executor service, after the changes so far are stored; without any, the workflow instance is
   * stored and unlocked. When the work fails, the workflow instance is unlocked unchanged.
   */
  protected void execute(WorkflowInstanceImpl workflowInstance, Runnable work) {
    try {
      work.run();
    } catch (RuntimeException e) {
      workflowInstanceStore.unlockWorkflowInstance(workflowInstance);
      throw e;
    }
    if (workflowInstance.hasAsyncWork()) {
      workflowInstanceStore.flush(workflowInstance);
      executorService.execute(() -> executeAsyncWork(workflowInstance));
    } else {
      workflowInstanceStore.flushAndUnlock(workflowInstance);
    }
  }

  protected void executeAsyncWork(WorkflowInstanceImpl workflowInstance) {
    try {
      workflowInstance.executeAsyncWork();
    } catch (RuntimeException e) {
      log.error("Asynchronous work of workflow instance " + workflowInstance + " failed: " + e.getMessage(), e);
    } finally {
      workflowInstanceStore.flushAndUnlock(workflowInstance);
    }
  }

  /** Returns the locked workflow instance, or null when it doesn't exist or stays locked. */
  @Override
  public WorkflowInstanceImpl lockWorkflowInstanceWithRetry(WorkflowInstanceId workflowInstanceId) {
    return workflowInstanceStore.lockWorkflowInstanceWithRetry(workflowInstanceId);
  }

  @Override
  public void flushAndUnlock(WorkflowInstanceImpl workflowInstance) {
    workflowInstanceStore.flushAndUnlock(workflowInstance);
  }

  public void deleteWorkflowInstances(WorkflowInstanceQuery workflowInstanceQuery) {
    workflowInstanceStore.deleteWorkflowInstances(workflowInstanceQuery);
  }

  /** Deletes the workflows of the organization deployed from the editor workflow and their instances. */
  public void deleteCascade(ObjectId organizationId, ObjectId editorWorkflowId) {
    List<ObjectId> workflowIds = workflowStore.findWorkflowIds(organizationId, editorWorkflowId.toString());
    if (!workflowIds.isEmpty()) {
      workflowInstanceStore.deleteWorkflowInstancesByWorkflowIds(workflowIds);
      workflowStore.deleteWorkflows(workflowIds);
      for (ObjectId workflowId : workflowIds) {
        workflowImpls.remove(workflowId.toString());
      }
    }
  }

  /** The number of workflow instances of the organization that have not ended, by workflow id. */
  public Map<ObjectId,Integer> countOpenWorkflowInstances(ObjectId organizationId) {
    return workflowInstanceStore.countOpenWorkflowInstances(organizationId);
  }
}
