/*
 * Deletes old entries from the MongoDB "logs" collection whose "time" value is earlier than one
 * month before now. Each run then asks the base Job to run it again four hours from now, so the
 * purge repeats on its own.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.Zenretor;
import com.zenretor.model.timer.Job;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.util.Date;

import org.joda.time.Hours;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("logArchive")
public class LogArchiveJob extends Job {
  private static final Logger log = LoggerFactory.getLogger(LogArchiveJob.class);
  
  public LogArchiveJob() {
  }

  @Override
  public void execute() {
    log.debug("Deleting old logs");
    DB db = Zenretor.db;
    DBCollection logs = db.getCollection("logs");
    // Joda clamps to the month's end, so a run at 31 March gives a cutoff at the end of February,
    // not early March.
    Date oneMonth = Time.now().minusMonths(1).toDate();
    BasicDBObject query = new BasicDBObject("time", new BasicDBObject("$lt", oneMonth));
    log.debug("deleting "+query);
    // One remove call deletes every matching document, and documents with no "time" field never
    // match the $lt filter.
    logs.remove(query);
    
    rescheduleFromNow(Hours.hours(4));
  }
}
