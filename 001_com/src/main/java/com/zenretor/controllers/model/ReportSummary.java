package com.zenretor.controllers.model;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * A report in listings: only the fields ReportStore reads for them, not the definition.
 */
public class ReportSummary {

  public ObjectId id;
  public ObjectId creatorId;
  public LocalDateTime created;
  public LocalDateTime lastUpdated;
  public String name;
  public ObjectId organizationId;

}
