/*
 * Runs one job as a Runnable. It opens request logging and a RequestContext for the job's
 * organization, records a new execution entry and calls job.execute. After execute returns, or
 * after its error is logged and handed to job.retry, it saves the job through JobStore. Failures
 * outside execution, including lookup and saving, go to the class logger. The context close and
 * the end of request logging run in the finally block in every case.
 */
package com.zenretor.model.timer;

import com.zenretor.db.RequestLogger;
import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.LogStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.util.Time;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteJob implements Runnable {

    static Logger log = LoggerFactory.getLogger(ExecuteJob.class);

    private Dependencies dependencies;
    private LogStore logStore;
    Job job;

    public ExecuteJob(Dependencies dependencies, Job job) {
        this.dependencies = dependencies;
        this.logStore = dependencies.get(LogStore.class);
        this.job = job;
    }

    @Override
    public void run() {
        RequestContext requestContext = null;
        try {
            RequestLogger.startRequest("job/"+job.getClass().getSimpleName());
            OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);
            // With no organizationId the context is built with a null organization.
            Organization organization = null;
            if (job.organizationId!=null) {
                organization = organizationStore.findById(job.organizationId);
            }
            requestContext = new RequestContext(organization);
            try {
                // Clearing dueDate and lock first lets execute set a new dueDate; if dueDate is
                // still null afterwards the job is stamped done, otherwise done stays unset.
                job.dueDate = null;
                job.lock = null;
                job.execution = new JobExecution();
                job.execution.time = Time.now();
                if (job.executions==null) {
                    job.executions = new ArrayList<>();
                }
                job.executions.add(job.execution);
                // Keeps only the latest five executions: with five stored, adding a sixth makes
                // the size 6, and the oldest at index 0 is removed to return to 5.
                if (job.executions.size()>5) {
                    job.executions.remove(0);
                }
                job.execute();
                if (job.dueDate==null) {
                    job.done = Time.now();
                }

            } catch (Throwable t) {
              // The full stack trace goes into the job's log and the current execution is flagged
              // as an error before job.retry runs.
              StringWriter stackTraceCollector = new StringWriter();
              t.printStackTrace(new PrintWriter(stackTraceCollector));
              job.log(stackTraceCollector.toString());
              job.execution.error = true;

              job.retry();
            }
            JobStore jobStore = dependencies.get(JobStore.class);
            jobStore.save(job);
        } catch (Throwable t) {
            // Reached when the organization lookup, context creation, retry or save throws; in
            // those cases the job is not saved.
            log.error("Job save exception: "+t.getMessage(), t);
        } finally {
            try {
                // requestContext is still null if anything before its construction failed.
                if (requestContext!=null) {
                    requestContext.close();
                }
                // Shares a try with close, so a failing close skips endRequest and is only logged.
                RequestLogger.endRequest(logStore);
            } catch (Exception e) {
                log.error("Job closing exception: "+e.getMessage(), e);
            }
        }
    }
}
