/*
 * Holds task counts for a user: a count per process keyed by its ObjectId, and counts by how the
 * user is involved. Every involvement counter starts at zero, while processCount stays null until
 * it is assigned.
 */
package com.zenretor.controllers.model;

import java.util.Map;

import org.bson.types.ObjectId;

public class TaskCounts {

  /**
   * Splits counts into the user's own involvement (participant, starter, assignee) and the
   * candidate, unassigned and assigned-to-other cases.
   */
  public static class AssignmentCount {

    public Long imaParticipant = 0L;
    public Long iStarted = 0L;
    public Long assignedToMe = 0L;

    public Long imaCandidate = 0L;
    public Long unassigned = 0L;
    public Long assignedToOther = 0L;
  }

  public Map<ObjectId, Long> processCount;
  public AssignmentCount involvementCount = new AssignmentCount();
}
