/*
 * Exposes lists of candidate ids and candidate group ids, plus a CandidatesDetail that can be read
 * and replaced.
 */
package com.zenretor.product.task;

import com.zenretor.controllers.model.CandidatesDetail;
import com.zenretor.util.CollectionUtil;

import java.util.List;

import org.bson.types.ObjectId;

public interface CandidateContainer {

  /**
   * Returns true when at least one of the two id lists is non-null and non-empty.
   */
  default boolean hasCandidates() {
    boolean hasCandidateIds = CollectionUtil.isNotEmptyAndNotNull(getCandidateIds());
    boolean hasCandidateGroupIds = CollectionUtil.isNotEmptyAndNotNull(getCandidateGroupIds());
    return  hasCandidateIds || hasCandidateGroupIds;
  }

  List<ObjectId> getCandidateIds();
  List<ObjectId> getCandidateGroupIds();

  CandidatesDetail getCandidates();
  void setCandidates(CandidatesDetail candidatesDetail);
}
