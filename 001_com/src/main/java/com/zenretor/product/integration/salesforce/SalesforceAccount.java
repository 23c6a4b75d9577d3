/*
 * An OAuth account for Salesforce that adds the instance URL and the Salesforce organisation id to
 * the base account data. Its setters and fluent methods return SalesforceAccount, so a chain stays
 * typed.
 */
package com.zenretor.product.integration.salesforce;

import com.zenretor.model.service.Account;
import com.zenretor.model.service.OauthAccount;
import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("salesforce")
public class SalesforceAccount extends OauthAccount {

  protected String instanceUrl;
  protected String salesforceOrganisationId;

  /**
   * Overridden only to narrow the return type, so a chain can carry on into instanceUrl or
   * salesforceOrganisationId.
   */
  @Override
  public SalesforceAccount email(String email) {
    this.email = email;
    return this;
  }

  public String getInstanceUrl() {
    return instanceUrl;
  }

  public void setInstanceUrl(String instanceUrl) {
    this.instanceUrl = instanceUrl;
  }

  public SalesforceAccount instanceUrl(String instanceUrl) {
    this.instanceUrl = instanceUrl;
    return this;
  }

  /**
   * Clears only the e-mail; the instance URL, organisation id and tokens are left in place.
   */
  @Override
  protected void removeRestrictedInformation() {
    this.email = null;
  }

  public static Account findByUserId(ObjectId userid) {
    throw new RuntimeException("TODO fix this");
  }

  public String getSalesforceOrganisationId() {
    return salesforceOrganisationId;
  }

  public void setSalesforceOrganisationId(String salesforceOrganisationId) {
    this.salesforceOrganisationId = salesforceOrganisationId;
  }

  public SalesforceAccount salesforceOrganisationId(String organisationId) {
    this.salesforceOrganisationId = organisationId;
    return this;
  }

}
