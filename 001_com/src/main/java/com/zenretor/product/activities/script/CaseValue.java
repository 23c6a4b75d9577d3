/*
 * Flat copy of a case's id, name, number, creator, timestamps and link, filled from a Case or left
 * null by the empty constructor.
 */
package com.zenretor.product.activities.script;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.model.Organization;
import com.zenretor.product.task.Case;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class CaseValue {
  public ObjectId id;
  public String name;
  public Integer caseNumber;
  public ObjectId creatorId;
  public LocalDateTime createTime;
  public LocalDateTime dueDate;
  public String link;

  public CaseValue() {
  }

  public CaseValue(Case caze, Organization organization, Configuration configuration) {
    this.id = caze.getId();
    this.name = caze.getName();
    this.caseNumber = caze.caseNumber;
    this.creatorId = caze.getCreatorId();
    this.createTime = caze.getCreateTime();
    this.dueDate = caze.getDueDate();
    // The link is the only derived field, so it also needs the organization and configuration.
    this.link = CaseDetail.getLink(caze, organization, configuration);
  }
}
