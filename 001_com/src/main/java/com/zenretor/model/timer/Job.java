package com.zenretor.model.timer;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persisted job (collection jobs, field names in JobFields). The JobExecutor locks a job when its
 * dueDate has passed and runs execute(); a job that sets no new dueDate there is done. The stored
 * type field holds the TypeName of the subclass (see JobStore.getTypeName).
 */
public abstract class Job implements Identifiable {

  private static final Logger log = LoggerFactory.getLogger(Job.class);

  /** retries after failed executions, unless a job type overrides getTotalRetries */
  public static final long DEFAULT_TOTAL_RETRIES = 3;

  public ObjectId id;
  public ObjectId organizationId;
  public ObjectId editorWorkflowId;
  public ObjectId workflowId;
  public ObjectId workflowInstanceId;
  /** the engine's activity instance id */
  public String activityInstanceId;
  public ObjectId taskId;
  public ObjectId caseId;

  /** when the job is to run; null while it runs and once it is done */
  public LocalDateTime dueDate;
  /** set when the job needs no further run */
  public LocalDateTime done;
  /** set by the executor that runs the job */
  public Lock lock;
  /** the latest executions, the current one last */
  public List<JobExecution> executions;
  /** retries done since the job was last scheduled */
  public Long retries;

  /** the execution that is running, also the last of executions */
  @JsonIgnore
  public transient JobExecution execution;

  @JsonIgnore
  protected transient Dependencies dependencies;

  public abstract void execute();

  public void setDependencies(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  public Job organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public Job editorWorkflowId(ObjectId editorWorkflowId) {
    this.editorWorkflowId = editorWorkflowId;
    return this;
  }

  public Job dueDate(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    return this;
  }

  /** schedules the next run, which starts with a fresh count of retries */
  public void rescheduleFor(LocalDateTime dueDate) {
    this.dueDate = dueDate;
    this.retries = null;
  }

  /** clears done, for a job that reschedules itself */
  public void unsetDone() {
    this.done = null;
  }

  public void rescheduleFromNow(ReadablePeriod period) {
    rescheduleFor(Time.now().plus(period));
  }

  /**
   * After a failed execution: runs the job again after 1, 2, 4, ... minutes until
   * getTotalRetries() retries are used up; then the job is done.
   */
  public void retry() {
    long retriesDone = retries!=null ? retries : 0;
    Long totalRetries = getTotalRetries();
    if (totalRetries!=null && retriesDone<totalRetries) {
      retries = retriesDone+1;
      dueDate = Time.now().plusMinutes(1 << retriesDone);
    } else {
      log.warn("Job "+id+" ("+getClass().getSimpleName()+") failed, no retries left");
      done = Time.now();
    }
  }

  protected Long getTotalRetries() {
    return DEFAULT_TOTAL_RETRIES;
  }

  /** adds the message to the logs of the running execution */
  public void log(String message) {
    if (execution!=null) {
      execution.log(message);
    } else {
      log.info("Job "+id+": "+message);
    }
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
}
