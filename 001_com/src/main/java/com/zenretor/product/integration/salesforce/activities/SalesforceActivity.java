/*
 * Common base for the record step definitions. It adds the type id that names a stored type
 * descriptor, reports the license feature "Service.Salesforce", and exposes the account id held by
 * the parent class.
 */
package com.zenretor.product.integration.salesforce.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.activities.AbstractServiceActivity;
import com.zenretor.product.integration.Accountable;

import org.bson.types.ObjectId;

public abstract class SalesforceActivity extends AbstractServiceActivity implements FeatureComponent, Accountable {

  protected ObjectId typeId;

  public String getFeature() {
    return "Service.Salesforce";
  }

  public ObjectId getTypeId() {
    return typeId;
  }

  public void setTypeId(ObjectId typeId) {
    this.typeId = typeId;
  }

  @Override
  public ObjectId getAccountId() {
    return this.accountId;
  }

  @Override
  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }

  /**
   * Declared with the parent return type. Subclasses override it with their own return type so
   * that chaining keeps the concrete class.
   */
  public AbstractServiceActivity accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }


}
