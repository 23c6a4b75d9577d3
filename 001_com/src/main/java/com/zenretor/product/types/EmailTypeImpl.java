/*
 * Describes Email objects as a bean type. After the reflected fields are built, several fields are
 * retyped: attachmentIds becomes a list of file ids, from, to, cc and bcc become lists of email
 * addresses, and both bodies become multi-line text. getFieldLabel gives readable labels for the
 * main fields.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.types.EmailAddressTypeImpl;
import com.zenretor.workflow.impl.data.types.JavaBeanTypeImpl;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;

public class EmailTypeImpl extends JavaBeanTypeImpl<EmailType> {

  public EmailTypeImpl() {
    super(EmailType.INSTANCE);
  }

  @Override
  protected void initializeFields() {
    // Each name below must exist among the reflected bean fields, otherwise get returns null and
    // setDataType fails.
    super.initializeFields();
    // The file-id type is configured with this type's dependencies so that it can be dereferenced.
    this.fields.get("attachmentIds").setDataType(new ListTypeImpl(new FileIdTypeImpl().configuration(dependencies)));
    this.fields.get("from").setDataType(new ListTypeImpl(new EmailAddressTypeImpl()));
    this.fields.get("to").setDataType(new ListTypeImpl(new EmailAddressTypeImpl()));
    this.fields.get("cc").setDataType(new ListTypeImpl(new EmailAddressTypeImpl()));
    this.fields.get("bcc").setDataType(new ListTypeImpl(new EmailAddressTypeImpl()));
    this.fields.get("bodyText").setDataType(new TextTypeImpl(new TextType().multiLine()));
    this.fields.get("bodyHtml").setDataType(new TextTypeImpl(new TextType().multiLine()));
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public String getFieldLabel(String field) {
    // Fields not listed here, such as from, fall back to the bean type's default label.
    switch (field) {
      case "attachmentIds": return "Attachments";
      case "bcc": return "Bcc";
      case "bodyText": return "Body text";
      case "bodyHtml": return "Body HTML";
      case "cc": return "Cc";
      case "fromName": return "From name";
      case "replyTo": return "Reply to";
      case "to": return "To";
      case "sendDate": return "Send date";
      case "subject": return "Subject";
    }
    return super.getFieldLabel(field);
  }
}
