/*
 * Carries a single organization id, set directly or through a setter that returns this.
 */
package com.zenretor.controllers.model;

import org.bson.types.ObjectId;

public class LeaveRequest {

  public ObjectId organizationId;
  
  public LeaveRequest organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  
}
