/*
 * Receives SalesforceApi events: onRefresh after each new token, onError when refreshing or
 * retrying fails.
 */
package com.zenretor.product.integration.salesforce.api;

import com.zenretor.product.integration.salesforce.api.exceptions.SalesforceResponseException;

public interface SalesforceTokenListener {

  void onRefresh(SalesforceApi api);

  void onError(SalesforceApi api, SalesforceResponseException e);
}
