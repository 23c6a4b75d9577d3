/*
 * Field names for stored Salesforce outbound message ids; MESSAGE_ID is the lookup key.
 */
package com.zenretor.product.db.stores;

public interface SalesforceOutboundMessageIdFields {

  String _ID = "_id";
  String MESSAGE_ID = "messageId";

  String CREATION_DATE = "creationDate";
}
