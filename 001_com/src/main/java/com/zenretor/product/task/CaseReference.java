/*
 * Minimal view of a case: its ObjectId and display name, which Case implements.
 */
package com.zenretor.product.task;

import org.bson.types.ObjectId;

public interface CaseReference {

  ObjectId getId();
  String getName();
}
