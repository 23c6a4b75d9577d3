/*
 * Replaces SMTP delivery with recording: send(Email) appends each mail to a static list and logs
 * its fields. Because sendAsync(Email) calls send on the job executor, queued mails are recorded
 * too once the executor runs them.
 */
package com.zenretor.mail;

import com.zenretor.model.Email;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockMailService extends MailService {
  private static final Logger log = LoggerFactory.getLogger(MockMailService.class);

  /**
   * Shared by all instances; nothing here ever clears it.
   */
  public static List<Email> mails = new ArrayList<Email>();

  @Override
  public void send(Email mail) {
    mails.add(mail);
    log.debug(
        "Sending mail: \n"
      + "  From.......: "+mail.from+" \n"
      + "  To.........: "+mail.to+" \n"
      + "  Reply.to...: "+mail.replyTo+" \n"
      + "  Subject....: "+mail.subject+" \n"
      + "  BodyText...: "+mail.bodyText+" \n"
      + "  BodyHtml...: "+mail.bodyHtml+" \n"
      + "  Attachments: "+mail.attachmentIds+" \n"
    );
  }
}
