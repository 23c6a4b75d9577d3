/*
 * Takes a raw MIME mail posted over HTTP, parses it with JavaMail and either starts a workflow
 * case from it or rejects it. An id is taken from the recipient named in the
 * Mail-Trigger-Recipient header or, failing that, from any recipient, trying the process-trigger
 * pattern before the case pattern. For a process match, the workflow's organization becomes the
 * request's authentication, an Email record is built and filled by recursively scanning the MIME
 * parts, with attachments stored in GridFS, and a case is started that references the stored
 * email. A case match only logs the raw mail, and no match at all raises BadRequestException.
 */
package com.zenretor.controllers;

import com.zenretor.db.FileSystem;
import com.zenretor.db.RequestLogger;
import com.zenretor.model.Email;
import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.task.EmailCaseStarter;
import com.zenretor.rest.MaxInputStream;
import com.zenretor.rest.Post;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.MailUtil;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.fileupload.util.mime.MimeUtility;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailController extends AbstractController {
  
  private static final Logger log = LoggerFactory.getLogger(MailController.class);

  /**
   * Captures hex digits and hyphens, which need not form a valid ObjectId, so a well-shaped
   * address with a bad id ends in BadRequestException inside getIdFromEmailAddress.
   */
  protected Pattern processEmailAddress = Pattern.compile("process-([0-9a-fA-F-]+)@.+");

  /**
   * Exactly 24 hex characters, the length of an ObjectId's hex form, so the captured group always
   * parses.
   */
  protected Pattern caseEmailAddress = Pattern.compile("task-([0-9a-fA-F]{24})@.+");
  
  /** 
   * Webhook that receives incoming mail.  A mail sent to a process trigger address starts
   * a new case of that workflow.  To identify the process, the email address is parsed. e.g. 
   * <code>"Test Workflow." &lt;process-577016b29de861ec841e0dfd@mailtrigger.example&gt;</code> 
   */
  @Post("/mail/incoming")
  public void receiveMail(RequestContext requestContext) {
    boolean hasProcessRecipient = false;
    MimeMessage mimeMessage = null;
    Properties props = new Properties();
    Session session = Session.getDefaultInstance(props);
    try {
      log.debug("Receiving email");
      InputStream inputStream = requestContext.getHttpServletRequest().getInputStream();
      // Caps the readable body at 52428800 bytes, which is 50 * 1024 * 1024.
      inputStream = new MaxInputStream(inputStream, 52428800L);
      mimeMessage = new MimeMessage(session, inputStream);
      
      // Mail carrying this header is rejected before any recipient lookup, so another Flowdesk
      // process cannot trigger this one.
      String[] sourceHeaders = mimeMessage.getHeader("X-Zenretor-Source");
      if (sourceHeaders!=null && sourceHeaders.length>0) {
        log.info(String.format("Mail was sent from %s process: %s", "Flowdesk", sourceHeaders[0]));
        throw new BadRequestException(String.format("The email trigger cannot be used by another %s process.", "Flowdesk"));
      }
      
      // toStringList returns null rather than an empty list when a field is absent, so these lists
      // may be null.
      List<String> tos = toStringList(mimeMessage.getRecipients(Message.RecipientType.TO));
      List<String> ccs = toStringList(mimeMessage.getRecipients(Message.RecipientType.CC));
      List<String> bccs = toStringList(mimeMessage.getRecipients(Message.RecipientType.BCC));
      List<String> recipients = toStringList(mimeMessage.getAllRecipients());
      
      String recipient = requestContext.getHttpServletRequest().getHeader("Mail-Trigger-Recipient");
      // The header recipient is checked before the message's own recipients, and process addresses
      // are tried before case addresses.
      ObjectId editorWorkflowId = findEditorWorkflowId(recipients, recipient);
      if (editorWorkflowId != null) {
        EmailCaseStarter starter = new EmailCaseStarter(dependencies);
        starter.preLoadWorkflow(editorWorkflowId);
        Organization organization = starter.getOrganization();
        // Sets the workflow's organization as the request's authentication, with null as the
        // second argument.
        requestContext.setAuthentication(organization, null);
        Email email = new Email()
           .addFrom(getToStringFromFirstAddress(mimeMessage.getFrom()))
           .fromName(getPersonalFromFirstAddress(mimeMessage.getFrom()))
           .to(tos)
           .cc(ccs)
           .bcc(bccs)
           .addReplyTo(getToStringFromFirstAddress(mimeMessage.getReplyTo()))
           .subject(mimeMessage.getSubject());
        // Fills body text, HTML and attachment ids; it must run before the insert so the stored
        // record includes them.
        scanMailPart(organization, mimeMessage, email);

        email.organizationId(organization.id);
        resolve(EmailStore.class).insert(email); 
        
        // The trigger data carries email.id, read after the insert.
        starter.email(email).startCase(null, new TriggerInstance()
          .sourceWorkflowId(editorWorkflowId.toString())
          .data("emailId", email.id));
        
      } else {
        ObjectId caseId = findCaseId(recipients, recipient);
        // Set before the null check, so the logger also receives null when no case address
        // matched.
        RequestLogger.setCaseId(caseId);
        if (caseId==null) {
          String message = "No recipient matches a process trigger, task or case: " + recipients;
          notifySender(mimeMessage, message);
          throw new BadRequestException(message);
        }
        
        ByteArrayOutputStream rawEmail = new ByteArrayOutputStream();
        // A leading newline is written, then the full message. Output over 51200 bytes (50 * 1024)
        // is cut to its first 51199 bytes, e.g. 60000 bytes become 51199.
        rawEmail.write("\n".getBytes());
        mimeMessage.writeTo(rawEmail);
        byte[] rawMailBytes = rawEmail.toByteArray();
        if (rawMailBytes.length>50*1024) {
          rawMailBytes = Arrays.copyOfRange(rawMailBytes, 0, 51199);
        }
        log.debug("No recipient matches a process");
        log.debug(new String(rawMailBytes));
      }
    } catch (BadRequestException e) {
      throw e;
    } catch (RuntimeException e) {
      handleException(hasProcessRecipient, mimeMessage, e);
      throw e;
    } catch (Exception e) {
      handleException(hasProcessRecipient, mimeMessage, e);
      throw new RuntimeException(e);
    } finally {
      // Runs on every path, including rejections.
      requestContext.close();
    }
  }

  protected static String getPersonalFromFirstAddress(Address[] fromAddresses) {
    // Returns "" for an empty array; otherwise the first address is cast to InternetAddress.
    return fromAddresses.length==0 ? "" : ((InternetAddress)fromAddresses[0]).getPersonal();
  }

  protected static String getToStringFromFirstAddress(Address[] fromAddresses) {
    // Same rule as getPersonalFromFirstAddress, but returns the address's full toString form.
    return fromAddresses.length==0 ? "" : ((InternetAddress)fromAddresses[0]).toString();
  }

  protected static void handleException(boolean hasProcessRecipient, MimeMessage mimeMessage, Exception e) {
    // Always logs; the sender is notified only when hasProcessRecipient is true.
    log.error("Problem receiving mail: "+e.getMessage(), e);
    if (hasProcessRecipient) {
      notifySender(mimeMessage, null); 
    }
  }

  /**
   * Classifies a part by lowercased content type in a fixed order and returns its content. Plain
   * text without attachment disposition sets the body text, and HTML sets the HTML body whatever
   * its disposition. Other attachment or inline parts are stored. Multipart content is recursed
   * part by part, and anything else is only logged.
   */
  Object scanMailPart(Organization organization, Part part, Email mail) throws Exception {
    // Get the contents of the mail part
    Object content = part.getContent();

    // Get the content type of the mail part and
    // check what it is and process accordingly
    String contentType = part.getContentType().toLowerCase();
    // A text/plain part with attachment disposition falls through to the attachment branch and is
    // stored as a file.
    if (contentType.startsWith("text/plain") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
      mail.bodyText(content.toString());
    } else if (contentType.startsWith("text/html")) {
      mail.bodyHtml(content.toString());
    } else if (isAttachment(part)) {
      ObjectId fileId = saveAttachment(organization, part);
      // A null id from saveAttachment adds nothing to the mail.
      if (fileId!=null) {
        mail.addAttachmentId(fileId);
      }
    } else if (content instanceof Multipart) {
      // If the content is a multipart all parts are scanned individually
      Multipart multipart = (Multipart) content;
      for (int i = 0; i < multipart.getCount(); i++) {
        scanMailPart(organization, multipart.getBodyPart(i), mail);
      }
    } else {
      // If the part is not handled above we log information about that part.
      // (So that it can be added).
      log.error("UFE (Unidentified Flying Emailpart)");
      log.error("  Content type: "+contentType);
      log.error("  Class name  : "+(content!=null ? content.getClass().getName() : "content is null"));
      log.error("  Disposition : "+part.getDisposition());
      Enumeration allHeaders = part.getAllHeaders();
      while (allHeaders.hasMoreElements()) {
        Header header = (Header) allHeaders.nextElement();
        log.error("  [Header] "+header.getName()+": "+header.getValue());
      }
    }
    return content;
  }

  static boolean isAttachment(Part part) throws Exception {
    // Compared case-sensitively, unlike the equalsIgnoreCase check above.
    String disposition = part.getDisposition();
    return disposition!=null
        && (disposition.equals("attachment")
            || disposition.equals("inline"));
  }

  ObjectId saveAttachment(Organization organization, Part part) throws Exception {
    String contentType = part.getContentType();
    // Drops parameters after the first semicolon, e.g. "image/png; name=a.png" becomes
    // "image/png"; a null type or a semicolon at index 3 or lower keeps the value unchanged.
    int semicolonIndex = contentType!=null ? contentType.indexOf(';') : -1;
    if (semicolonIndex>3) {
      contentType = contentType.substring(0, semicolonIndex);
    }

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSInputFile file = fileSystem.getGridFs().createFile(part.getInputStream());
    try {
      // Decodes MIME encoded-word filenames; an unsupported charset falls back to the raw
      // filename.
      file.setFilename(MimeUtility.decodeText(part.getFileName()));
    } catch (UnsupportedEncodingException e) {
      file.setFilename(part.getFileName());
    }
    file.setContentType(contentType);
    // Tags the stored file with the owning organization's id under the "oz" key.
    file.put("oz", organization.id);
    file.save();
    return (ObjectId) file.getId();
  }

  /** No-op hook for notifying the sender of a mail. */
  static void notifySender(MimeMessage mimeMessage, String message) {
  }

  private ObjectId findEditorWorkflowId(List<String> tos, String recipient) {
    return findId(tos, recipient, processEmailAddress, "process trigger email address");
  }

  private ObjectId findCaseId(List<String> tos, String recipient) {
    return findId(tos, recipient, caseEmailAddress, "case email address");
  }

  /**
   * The header recipient wins over the list; otherwise the first matching entry in list order is
   * returned, and null means no match or a null list.
   */
  private static ObjectId findId(List<String> tos, String recipient, Pattern emailAddress, String emailAddressDescription) {
    if (recipient!=null) {
      ObjectId editorWorkflowId = getIdFromEmailAddress(recipient, emailAddress, emailAddressDescription);
      if (editorWorkflowId!=null) {
        return editorWorkflowId;
      }
    }
    if (tos!=null) {
      for (String to: tos) {
        ObjectId editorWorkflowId = getIdFromEmailAddress(to, emailAddress, emailAddressDescription);
        if (editorWorkflowId!=null) {
          return editorWorkflowId;
        }
      }
    }
    return null;
  }
  
  protected static ObjectId getIdFromEmailAddress(String recipient, Pattern emailAddress, String emailAddressDescription) {
    InternetAddress toAddress = null;
    try {
      // An address MailUtil cannot parse is logged and yields null instead of failing the request.
      toAddress = MailUtil.createInternetAddress(recipient);
      String toEmail = toAddress.getAddress().trim();
      log.debug("toEmail: " + toEmail);
      Matcher m = emailAddress.matcher(toEmail);
      // matches() requires the whole trimmed address to fit the pattern, not just a substring.
      if (m.matches()) {
        String idString = m.group(1);
        try {
          return new ObjectId(idString);
        }
        catch (Exception e) {
          log.error("Couldn't parse id: " + idString, e);
          // This exception escapes getIdFromEmailAddress and findId, and receiveMail rethrows it
          // unchanged.
          throw new BadRequestException("Invalid "+emailAddressDescription+": " + recipient);
        }
      }
      log.debug("Couldn't parse "+recipient+" as " + emailAddressDescription);
    } catch (AddressException e) {
      log.debug("Unparsable mail recipient: " + recipient);
    }
    return null;
  }
  
  static List<String> toStringList(Address[] addressList) {
    // Null or empty input yields null, not an empty list.
    if (addressList==null || addressList.length==0) return null;
    log.debug("address list: " + addressList.toString());
    List<String> stringList = new ArrayList<>();
    for (Address address: addressList) {
      if (address instanceof InternetAddress) {
        // InternetAddress entries use their Unicode form, so encoded display names appear decoded.
        stringList.add(((InternetAddress)address).toUnicodeString());
      } else {
        stringList.add(address.toString());
      }
    }
    return stringList;
  }

}
