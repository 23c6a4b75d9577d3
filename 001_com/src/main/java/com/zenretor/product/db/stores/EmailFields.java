/*
 * Field names for email documents, kept as constants so queries such as the attachment-id distinct
 * in the email store use one spelling.
 */
package com.zenretor.product.db.stores;

public interface EmailFields {

  String _ID = "_id";
  String ATTACHMENT_IDS = "attachmentIds";
  String BCC = "bcc";
  String BODY_HTML = "bodyHtml";
  String BODY_TEXT = "bodyText";
  String CC = "cc";
  String FROM = "form";
  String FROM_NAME = "fromName";
  String HEADERS = "headers";
  String ORGANIZATION_ID = "organizationId";
  String PREVIEW = "preview";
  String REPLY_TO = "replyTo";
  String SOURCE = "source";
  String SUBJECT = "subject";
  String SEND_DATE = "sendDate";
  String TO = "to";
}
