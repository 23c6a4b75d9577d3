/*
 * Base for Google service activities. It exposes the inherited accountId through the Accountable
 * getter and setter, and adds a fluent setter that returns this type for chaining.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.product.activities.AbstractServiceActivity;
import com.zenretor.product.integration.Accountable;

import org.bson.types.ObjectId;

public class AbstractGoogleActivity extends AbstractServiceActivity implements Accountable {
  
  @Override
  public ObjectId getAccountId() {
    return accountId;
  }

  @Override
  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }
  
  public AbstractGoogleActivity accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

}
