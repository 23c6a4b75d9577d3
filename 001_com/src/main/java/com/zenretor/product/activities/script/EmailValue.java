/*
 * Flat copy of an email's id, addresses, sender name, subject, bodies and attachment ids, filled
 * from an Email or set field by field.
 */
package com.zenretor.product.activities.script;

import com.zenretor.model.Email;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class EmailValue {
  public ObjectId id;
  public List<ObjectId> attachmentIds;
  public String bodyText;
  public String bodyHtml;
  public List<String> cc;
  /**
   * Only the empty constructor keeps these empty lists; the Email constructor replaces them, and
   * cc, with the email's own list references.
   */
  public List<String> from = new ArrayList<>();
  public String fromName;
  public List<String> replyTo = new ArrayList<>();
  public String subject;
  public List<String> to = new ArrayList<>();

  public EmailValue() {
  }

  public EmailValue(Email email) {
    this.id = email.getId();
    this.attachmentIds = email.attachmentIds;
    this.bodyText = email.bodyText;
    this.bodyHtml = email.bodyHtml;
    this.cc = email.cc;
    this.from = email.from;
    this.fromName = email.fromName;
    this.replyTo = email.replyTo;
    this.subject = email.subject;
    this.to = email.to;
  }
}
