/*
 * Keeps timer jobs in the "jobs" collection: creates job instances wired with the store's
 * dependencies, schedules a job per type on demand, writes jobs only when no matching one exists,
 * claims jobs by writing a lock and deletes jobs by case, task or age. Duplicate checks are
 * queries built from the job's organization, its ids and its type name, handed to a Mongo update
 * with upsert. Email debounce jobs are matched by recipient within a creation-time window reaching
 * MAXIMUM_STORE_TIME_MILLIS back from now.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.timer.Job;
import com.zenretor.model.timer.Lock;
import com.zenretor.model.timer.jobs.EmailDebounceJob;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.base.Throwables;
import com.mongodb.BasicDBObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

public class JobStore extends AbstractGenericStore<Job> {

  public JobStore() {
    super("jobs");
  }
  
  public List<Index> getIndexes() {
    return Lists.of(new Index()
      .ascending(JobFields.DUE_DATE)
    );
  }

  protected String getEntityName() {
    return "jobs";
  }

  protected Class<Job> getEntityClass() {
    return Job.class;
  }
  
  /**
   * Uses the no-argument constructor, so each job class needs an accessible one; reflection
   * failures are rethrown as unchecked exceptions.
   */
  public <T extends Job> T createJob(Class<T> type) {
    try {
      T job = type.newInstance();
      job.setDependencies(dependencies);
      return job;
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public void ensureJob(Class<? extends Job> jobType) {
    ensureJob(jobType, null);
  }

  /**
   * Inserts only when no job with this type name exists at all, whatever its organization or
   * state; firstStart, when given, sets the due time instead of the default.
   */
  public void ensureJob(Class<? extends Job> jobType, LocalDateTime firstStart) {
    String type = getTypeName(jobType);
    long jobCount = count("count-jobs-of-type", new Query().equal(JobFields.TYPE, type));
    // no job for the given jobType yet
    if (jobCount == 0) {
      Job job = createJob(jobType);
      if (firstStart != null) {
        job.rescheduleFor(firstStart);
      } else {
        // by default start in 10 seconds
        job.rescheduleFromNow(Seconds.seconds(10));
      } 
      insert(job);
    }
  }
  
  /**
   * Matches on organization and type name, plus each of task, case, activity instance and workflow
   * instance id that is set; null ids are left out of the match, not matched as null.
   */
  public void insertIfMissing(Job job) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, job.organizationId);
    if (job.taskId != null) {
      query.equal(JobFields.TASK_ID, job.taskId);
    }
    if (job.caseId != null) {
      query.equal(JobFields.CASE_ID, job.caseId);
    }
    if (job.activityInstanceId != null) {
      query.equal(JobFields.ACTIVITY_INSTANCE_ID, job.activityInstanceId);
    }
    if (job.workflowInstanceId != null) {
      query.equal(JobFields.WORKFLOW_INSTANCE_ID, job.workflowInstanceId);
    }
    query.equal(JobFields.TYPE, getTypeName(job.getClass()));
    
    insertIfMissing(job, query);
  }
  
  /**
   * With upsert on and multi off, at most one document is written: the first match is replaced by
   * the job's fields, or the job is inserted if nothing matches.
   */
  public void insertIfMissing(Job job, Query query) {
    BasicDBObject dbJob = entityToMongo(job);
    dbCollection.update("insert-job-if-missing", query.get(), dbJob, true, false);
  }
  
  /**
   * Allows one job of a type per organization, regardless of any task or case ids.
   */
  public void insertIfMissingForOrganization(Job job) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, job.organizationId).equal(JobFields.TYPE, getTypeName(job.getClass()));
    insertIfMissing(job, query);
  }
  
  /**
   * Example: with a window of W ms, a debounce job for the same recipient created within the last
   * W ms matches and is replaced; older ones no longer match, so a new job is inserted.
   */
  public void insertIfMissing(EmailDebounceJob job) {
    Query query = new Query().equal(JobFields.RECIPIENT, job.recipient).equal(JobFields.TYPE, getTypeName(job.getClass()));
    filterTimespanInclusive(query, JobFields.CREATION_TIME,
      Time.now().minusMillis(EmailDebounceJob.MAXIMUM_STORE_TIME_MILLIS),
      Time.now());
    insertIfMissing(job, query);
  }

  public void deleteByCaseId(ObjectId organizationId, ObjectId caseId) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, organizationId)
      .equal(JobFields.CASE_ID, caseId);
    deleteEntity("delete-jobs-by-caseid", query);
  }

  public void deleteByTypeAndCaseId(ObjectId organizationId, ObjectId caseId, Class<?> type) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, organizationId)
      .equal(JobFields.CASE_ID, caseId)
      .equal(JobFields.TYPE, getTypeName(type));
    deleteEntity("delete-jobs-by-type-and-caseid", query);
  }
  
  public void deleteByCaseIds(ObjectId organizationId, List<ObjectId> caseIds) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, organizationId).in(JobFields.CASE_ID, caseIds);
    deleteEntity("delete-by-caseids", query);
  }

  public List<Job> findByCaseId(ObjectId organizationId, ObjectId caseId) {
    Query query = new Query().equal(JobFields.ORGANIZATION_ID, organizationId)
      .equal(JobFields.CASE_ID, caseId);
    return findEntities("find-jobs", query);
  }
  
  /**
   * Sets the lock on one job matching the query in a single findAndModify call and maps the result
   * to a Job; returns null when nothing matches or the modify call itself throws.
   */
  public Job lockJob(Query query, Lock lock) {
    BasicDBObject dbJob = null;
    try {
      BasicDBObject dbLock = entityToMongo(lock);
      Update update = new Update().set(JobFields.LOCK, dbLock);
      dbJob = findAndModifyEntity("lock-job", query, update);
      return mongoToEntity(dbJob, getEntityClass());
    } catch (Exception e) {
      log.error("Job locking exception: " + e.getMessage(), e);

      // Mark as done with the error, to prevent this from recurring.
      if (dbJob != null) {
        // Reached only when the document was read but could not be mapped; it is saved with done
        // true and the stack trace, and the same query is tried again.
        String stacktrace = Throwables.getStackTraceAsString(e);
        dbJob.put(JobFields.DONE, true);
        dbJob.put(JobFields.ERROR, stacktrace);
        dbCollection.save("save-undeserializable-job", dbJob);

        // And try again.
        return lockJob(query, lock);
      }
    }
    return null;
  }
  
  public EmailDebounceJob findActiveEmailDebounceJob(String emailAddress) {
    Query query = new Query().
      equal(JobFields.RECIPIENT, emailAddress).
      equal(JobFields.TYPE, getTypeName(EmailDebounceJob.class));
    filterTimespanInclusive(query, JobFields.CREATION_TIME,
        Time.now().minusMillis(EmailDebounceJob.MAXIMUM_STORE_TIME_MILLIS),
        Time.now());
    // findEntity yields the base type; the type-name match in the query is what makes the cast to
    // EmailDebounceJob hold.
    return (EmailDebounceJob) findEntity("find-active-email-debounce-job", query);
  }
  
  public List<EmailDebounceJob> findAllEmailDebounceJobs(String emailAddress) {
    Query query = new Query().
      equal(JobFields.RECIPIENT, emailAddress).
      equal(JobFields.TYPE, getTypeName(EmailDebounceJob.class));
    return findEntities("find-email-debounce-job", query, null, EmailDebounceJob.class);
  }
  
  public void deleteJobs(ObjectId taskId) {
    Query query = new Query().equal(JobFields.TASK_ID, taskId);
    deleteEntity("delete-task-jobs", query);
  }
  
  /**
   * Only documents whose done field holds a date earlier than one week ago match; rolling
   * WEEK_OF_MONTH back by one moves, for example, the 15th to the 8th at the same time of day.
   */
  public void deleteOldJobs() {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.add(Calendar.WEEK_OF_MONTH, -1);
    Date aWeekAgo = calendar.getTime();
    Query query = new Query().lt(JobFields.DONE,aWeekAgo);
    deleteEntity("delete-old-jobs", query);
  }
  
}
