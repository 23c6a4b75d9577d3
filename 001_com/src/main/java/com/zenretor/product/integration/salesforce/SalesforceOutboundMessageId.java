/*
 * Holds a Salesforce outbound message id with its creation time and its own ObjectId. Identifiable
 * supplies the id accessors, and the fluent methods let an instance be built in one chain.
 */
package com.zenretor.product.integration.salesforce;

import com.zenretor.product.common.Identifiable;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class SalesforceOutboundMessageId implements Identifiable {

  protected ObjectId id;
  /**
   * Public, like creationDate, so both can be read and written directly as well as through the
   * fluent methods and getters.
   */
  public String messageId;
  public LocalDateTime creationDate;

  @Override
  public ObjectId getId() {
    return this.id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
  
  public SalesforceOutboundMessageId id(ObjectId id) {
    this.id = id;
    return this;
  }

  public SalesforceOutboundMessageId messageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public SalesforceOutboundMessageId creationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  public String getMessageId() {
    return this.messageId;
  }

  public LocalDateTime getCreationDate() {
    return this.creationDate;
  }

}
