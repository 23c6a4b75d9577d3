/*
 * Contract for objects carrying an account's ObjectId, readable and settable.
 */
package com.zenretor.product.integration;

import org.bson.types.ObjectId;

public interface Accountable {

  ObjectId getAccountId();
  void setAccountId(ObjectId accountId);
}
