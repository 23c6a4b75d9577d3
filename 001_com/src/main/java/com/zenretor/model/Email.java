/*
 * Mutable email message holding addresses, bodies, headers, attachment ids and metadata, built
 * through chained setters. The to, from and replyTo lists start as empty lists. The cc, bcc,
 * headers and attachmentIds fields start null, and their add methods create them on first use. The
 * list setters store the caller's list itself, so later add calls change that same list.
 */
package com.zenretor.model;

import com.zenretor.product.common.Identifiable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Email implements Identifiable {

  public static final int PREVIEW_MAX_LENGTH = 140;

  public ObjectId id;
  public Map<String,String> headers;
  public List<ObjectId> attachmentIds;
  public List<String> bcc;
  public String bodyText;
  public String bodyHtml;

  public Email id(ObjectId id) {
    this.id = id;
    return this;
  }
  public ObjectId getId() {
    return id;
  }
  public void setId(ObjectId id) {
    this.id = id;
  }

  public Email headers(Map<String,String> headers) {
    this.headers = headers;
    return this;
  }
  /**
   * Creates the map on first use; a repeated header name overwrites the earlier value.
   */
  public Email addHeader(String name, String value) {
    if (headers==null) {
      headers = new HashMap<>();
    }
    headers.put(name,value);
    return this;
  }
  public Email attachmentIds(List<ObjectId> attachmentIds) {
    this.attachmentIds = attachmentIds;
    return this;
  }
  /**
   * Returns void, unlike the other add methods, so it cannot be chained.
   */
  public void addAttachmentId(ObjectId attachmentId) {
    if (attachmentIds==null) {
      attachmentIds = new ArrayList<>();
    }
    attachmentIds.add(attachmentId);
  }
  /**
   * False both when the list is null and when it is empty.
   */
  public boolean hasAttachments() {
    return attachmentIds!=null && !attachmentIds.isEmpty();
  }
  public Email bcc(List<String> bcc) {
    this.bcc = bcc;
    return this;
  }
  public Email addBcc(String bcc) {
    if (this.bcc==null) {
      this.bcc = new ArrayList<>();
    }
    this.bcc.add(bcc);
    return this;
  }
  public Email bodyText(String bodyText) {
    this.bodyText = bodyText;
    return this;
  }
  public Email bodyHtml(String bodyHtml) {
    this.bodyHtml = bodyHtml;
    return this;
  }
  public Email cc(List<String> cc) {
    this.cc = cc;
    return this;
  }
  public Email addCc(String cc) {
    if (this.cc==null) {
      this.cc = new ArrayList<>();
    }
    this.cc.add(cc);
    return this;
  }
  public List<String> cc;
  /** list with only one entry for received emails */
  public List<String> from = new ArrayList<>();
  public String fromName;
  public ObjectId organizationId;
  public String preview;

  /**
   * Does not create the list: from starts empty, but after from(null) this throws
   * NullPointerException, and after passing an unmodifiable list it throws
   * UnsupportedOperationException.
   */
  public Email addFrom(String from) {
    this.from.add(from);
    return this;
  }
  public Email from(List<String> from) {
    this.from = from;
    return this;
  }
  public Email fromName(String fromName) {
    this.fromName = fromName;
    return this;
  }
  public Email organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  public Email preview(String preview) {
    this.preview = preview;
    return this;
  }
  public List<String> replyTo = new ArrayList<>();
  /** the raw email input string (including MIME encoding) as received by the API */
  public String source;
  public String subject;
  public LocalDateTime sendDate;

  /**
   * Like addFrom, needs replyTo to be non-null and modifiable.
   */
  public Email addReplyTo(String replyTo) {
    this.replyTo.add(replyTo);
    return this;
  }
  public Email replyTo(List<String> replyTo) {
    this.replyTo = replyTo;
    return this;
  }
  public Email source(String source) {
    this.source = source;
    return this;
  }
  public Email subject(String subject) {
    this.subject = subject;
    return this;
  }
  public Email sendDate(LocalDateTime sendDate) {
    this.sendDate = sendDate;
    return this;
  }
  public List<String> to = new ArrayList<>();

  /**
   * Like addFrom, needs to be non-null and modifiable.
   */
  public Email addTo(String to) {
    this.to.add(to);
    return this;
  }
  public Email to(List<String> to) {
    this.to = to;
    return this;
  }

  /**
   * The null check stops Java string concatenation from adding a leading "null": appending "Hi" to
   * null gives "Hi", then appending " there" gives "Hi there".
   */
  public void appendBodyText(String bodyText) {
    if (this.bodyText != null) {
      this.bodyText += bodyText;
    } else {
      this.bodyText = bodyText;
    }
  }

  /**
   * Same null-aware concatenation as appendBodyText, applied to the HTML body.
   */
  public void appendBodyHtml(String bodyHtml) {
    if (this.bodyHtml != null) {
      this.bodyHtml += bodyHtml;
    } else {
      this.bodyHtml = bodyHtml;
    }
  }

  /**
   * Only id, to and bodyText appear; subject, sender and HTML body are left out.
   */
  @Override
  public String toString() {
    return "Email{" +
      "id=" + id +
      ", to=" + to +
      ", bodyText='" + bodyText + '\'' +
      '}';
  }
}
