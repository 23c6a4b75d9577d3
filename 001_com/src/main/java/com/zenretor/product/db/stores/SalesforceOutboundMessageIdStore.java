/*
 * Stores Salesforce outbound message ids in the "salesforceOutboundMessageId" collection and finds
 * one by its message id.
 */
package com.zenretor.product.db.stores;

import static com.zenretor.product.db.stores.SalesforceOutboundMessageIdFields.MESSAGE_ID;

import com.zenretor.product.db.Query;
import com.zenretor.product.integration.salesforce.SalesforceOutboundMessageId;

public class SalesforceOutboundMessageIdStore extends AbstractGenericStore<SalesforceOutboundMessageId> {
  
  public SalesforceOutboundMessageIdStore() {
    super("salesforceOutboundMessageId");
  }

  @Override
  protected String getEntityName() {
    return "salesforce-outbound-message-id";
  }

  @Override
  protected Class<SalesforceOutboundMessageId> getEntityClass() {
    return SalesforceOutboundMessageId.class;
  }

  public SalesforceOutboundMessageId findByMessageId(String id) {
    // The only condition is an exact match on messageId; the result comes from the inherited
    // findEntity under the name "find-sf-outbound-msg-id".
    Query query = new Query().equal(MESSAGE_ID, id);
    return findEntity("find-sf-outbound-msg-id", query);
  }
}
