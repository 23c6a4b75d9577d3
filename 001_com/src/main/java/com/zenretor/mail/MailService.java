/*
 * Builds and sends the application's outgoing mail over SMTP with Commons Email. brew pulls the
 * stores, configuration and executor from the brewery, copies the SMTP settings into public fields
 * and then fixes the sender addresses, so it has to run before the sending and address methods.
 * Plain Email objects go through send(Email), either directly or on the job executor via
 * sendAsync. ExtendedMail objects are only stored and left to a debounce job for their recipient.
 * The typed helpers render a named template, pick a sender and hand the result to one of these
 * paths, while the sender getters branch on the on-premise flag to choose between one configured
 * address and separate addresses per purpose.
 */
package com.zenretor.mail;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.db.FileSystem;
import com.zenretor.mail.safe.ExtendedMail;
import com.zenretor.model.Email;
import com.zenretor.model.Feedback;
import com.zenretor.model.Organization;
import com.zenretor.model.PurchaseOrder;
import com.zenretor.model.User;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.timer.JobExecutor;
import com.zenretor.model.timer.jobs.EmailDebounceJob;
import com.zenretor.product.db.stores.ExtendedMailStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.engine.EngineDependencies;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.MailUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.base.Strings;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailService implements Brewable {
  private static final Logger log = LoggerFactory.getLogger(MailService.class);

  /**
   * Header name that send(Email) adds to a message whenever the Email carries a source value.
   */
  public static final String X_ZENRETOR_SOURCE_HEADER = "X-Zenretor-Source";

  /**
   * Still set from the configured sender in brew, but the sender-address getters read the parsed
   * address fields and never this one.
   */
  @Deprecated
  public String from;
  
  /**
   * Normalized reply-to used by the registration and invitation mails; it is null when the
   * configured value is missing or cannot be parsed.
   */
  public String replyTo;

  /**
   * SMTP connection settings copied from the configuration in brew and applied to each message by
   * createEmail and send.
   */
  public String smtpHost;
  public int smtpPort;
  public boolean smtpSsl;
  public boolean smtpTls;
  public String smtpUser;
  public String smtpPass;

  private ExtendedMailStore extendedMailStore;
  private JobStore jobStore;
  private EngineDependencies dependencies;
  private Configuration configuration;
  private JobExecutor jobExecutor;

  /**
   * The three per-purpose senders are filled only when the configuration is not on-premise, and
   * singleSenderAddress only when it is.
   */
  private CustomizableNotificationAddress notificationSenderAddress;
  private CustomizableAddress noReplySenderAddress;
  private CustomizableAddress registrationSenderAddress;
  private InternetAddress singleSenderAddress;

  @Override
  public void brew(Brewery brewery) {
    this.dependencies = brewery.get(EngineDependencies.class);
    this.configuration = brewery.get(Configuration.class);
    this.extendedMailStore = brewery.get(ExtendedMailStore.class);
    this.jobStore = brewery.get(JobStore.class);
    this.jobExecutor = brewery.get(JobExecutor.class);

    // Read only after configuration is assigned above; replyTo goes through cleanAddress, so an
    // invalid value becomes null instead of failing startup.
    from = configuration.getMailFrom();
    replyTo = cleanAddress(configuration.getMailReplyTo());
    smtpHost = configuration.getSmtpHost();
    smtpPort = configuration.getSmtpPort();
    smtpSsl = configuration.getSmtpSsl();
    smtpTls = configuration.getSmtpTls();
    smtpUser = configuration.getSmtpUser();
    smtpPass = configuration.getSmtpPassword();

    // Runs last because it needs configuration and decides which of the sender fields get filled.
    configureSenderAddresses();
  }

  /**
   * Parses the address and returns its Unicode text form; null input yields null, and so does an
   * unparsable address, after an error is logged.
   */
  public String cleanAddress(String address) {
    if (address!=null) {
      try {
        InternetAddress add = MailUtil.createInternetAddress(address);
        return add.toUnicodeString();
      } catch (AddressException e) {
        log.error("Invalid mail address: "+address, e);
      }
    }
    return null;
  }

  private void configureSenderAddresses() {
    String sender = configuration.getMailFrom();
    String mailDomain = configuration.getMailDomain();

    // On-premise mode uses one configured sender for everything, and an unparsable value stops
    // startup with a RuntimeException.
    if (isSingleSenderSystem()) {
      try {
        singleSenderAddress = MailUtil.createInternetAddress(sender);
      } catch (AddressException e) {
        throw new RuntimeException("Cannot parse zenretor.mail.from: " + sender, e);
      }

    } else {
      // In the other mode a bad configured sender is not fatal; it falls back to a notifications
      // address on the mail domain with the application name as display name.
      try {
        notificationSenderAddress = new CustomizableNotificationAddress(sender);
      } catch (AddressException e) {
        log.error("Acme Flow notification sender address is invalid: " + sender, e);
        log.error(String.format("Using fallback: %s <notifications@%s>", "Acme Flow", mailDomain));

        try {
          notificationSenderAddress = new CustomizableNotificationAddress("notifications@" + mailDomain, "Acme Flow");
        } catch (UnsupportedEncodingException e1) {
          throw new RuntimeException("Cannot parse fallback notification sender address.", e1);
        }
      }

      // The no-reply and registration senders are built from the mail domain, not from the
      // configured sender; only an encoding failure of the display name is fatal.
      String noreply = "noreply@" + mailDomain;
      try {
        noReplySenderAddress = new CustomizableAddress(noreply, "Acme Flow");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(String.format("Cannot parse %s no reply address", "Acme Flow"), e);
      }

      String registration = "registrations@" + mailDomain;
      try {
        registrationSenderAddress = new CustomizableAddress(registration, "Acme Flow");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(String.format("Cannot parse %s registration address", "Acme Flow"), e);
      }
    }
  }

  /**
   * The same switch drives configureSenderAddresses and every getter, so each getter reads the
   * field that was actually filled.
   */
  private boolean isSingleSenderSystem() {
    return configuration.isModeOnPremise();
  }

  /**
   * Returns the notification sender address with the given personal name.
   * On-premise systems always use the configured sender address.
   */
  public String getNotificationSenderAddress(String personal) {
    if (isSingleSenderSystem()) {
      return singleSenderAddress.toUnicodeString();
    } else {
      return notificationSenderAddress.toUnicodeString(personal);
    }
  }

  /**
   * Builds a fresh address from the notification sender's plain address and the given name; a null
   * or empty name becomes the application name, and in on-premise mode the name is ignored.
   */
  public String getNewNotificationSenderAddress(String senderName) {
    if (isSingleSenderSystem()) {
      return singleSenderAddress.toUnicodeString();
    } else {
      if (senderName == null || senderName.isEmpty()) {
        senderName = "Acme Flow";
      }
      try {
        // A name the parser rejects becomes an unchecked exception, with no fallback to the
        // default name.
        return MailUtil.createInternetAddress(notificationSenderAddress.getAddress(), senderName).toUnicodeString();
      } catch (AddressException e) {
        throw new RuntimeException("Couldn't create notification sender address with sender name: " + senderName, e);
      }
    }
  }

  public String getNoReplySenderAddress() {
    if (isSingleSenderSystem()) {
      return singleSenderAddress.toUnicodeString();
    } else {
      return noReplySenderAddress.toUnicodeString();
    }
  }

  public String getRegistrationSenderAddress() {
    if (isSingleSenderSystem()) {
      return singleSenderAddress.toUnicodeString();
    } else {
      return registrationSenderAddress.toUnicodeString();
    }
  }

  public String getPurchaseLink(Organization organization) {
    return Zenretor.getBaseUrl(organization, configuration) + "/buy";
  }

  /** Sends the mail asynchronously. */
  public void send(ExtendedMail extendedMail) {
    // Delegates to sendAsync, so this call only stores the mail and schedules delivery; no SMTP
    // work happens on the calling thread.
    sendAsync(extendedMail);
  }

  /** Sends an email asynchronously by scheduling a debounce job. */
  public void sendAsync(ExtendedMail extendedMail) {
    // One timestamp serves as both the mail's create time and the new job's time, so the two
    // match.
    LocalDateTime current = Time.now();
    extendedMail.setCreateTime(current);
    extendedMailStore.insert(extendedMail);

    // Create a debounce job to send all collected notifications in one batch later
    EmailDebounceJob job = new EmailDebounceJob(dependencies, extendedMail.getRecipient(), current);

    // Keep the create time of an already active job for this recipient
    EmailDebounceJob existingJob = jobStore.findActiveEmailDebounceJob(extendedMail.getRecipient());

    // When a job is already active for the recipient, the new job takes that job's create time in
    // place of current.
    if (existingJob != null) {
      job.createTime = existingJob.createTime;
    }

    // Goes through insertIfMissing, not a plain insert; the mail itself was already stored above
    // whether or not a job is added.
    jobStore.insertIfMissing(job);
  }

  /** Sends an email asynchronously via job executor. */
  public void sendAsync(Email mail) {
    // Returns at once, and the SMTP call and any exception it throws happen on the executor; a
    // subclass that overrides send(Email) gets its override run here.
    jobExecutor.execute(() -> send(mail));
  }

  /** Sends an email synchronously over SMTP. */
  public void send(Email mail) {
    try {
      // Body, charset and SMTP settings come from createEmail, while addresses, headers and
      // attachments are added below.
      MultiPartEmail email = createEmail(mail.bodyText, mail.bodyHtml);

      if (mail.source != null) {
        email.addHeader(X_ZENRETOR_SOURCE_HEADER, mail.source);
      }

      email.setSubject(mail.subject);

      log.debug("Sending email '"+mail.subject+"' to "+mail.to);
      // Each valid sender replaces the previous one, so with several entries the last parsable
      // address becomes the From; blank or invalid entries are skipped.
      for (String emailAddress: mail.from) {
        NameAndAddress na = getNameAndAddress(emailAddress);
        if (na != null) {
          email.setFrom(na.address, na.name);
        }
      }
      // The reply-to, to, cc and bcc lists may be null or empty, and each entry is parsed the same
      // way and skipped when blank or invalid; with no valid recipient at all, email.send() fails
      // and surfaces as a RuntimeException below.
      if (mail.replyTo != null && !mail.replyTo.isEmpty()) {
        for (String emailAddress: mail.replyTo) {
          NameAndAddress na = getNameAndAddress(emailAddress);
          if (na != null) {
            email.addReplyTo(na.address, na.name);
          }
        }
      }
      if (mail.to != null && !mail.to.isEmpty()) {
        for (String to : mail.to) {
          NameAndAddress na = getNameAndAddress(to);
          if (na != null) {
            email.addTo(na.address, na.name);
          }
        }
      }
      if (mail.cc != null && !mail.cc.isEmpty()) {
        for (String cc : mail.cc) {
          NameAndAddress na = getNameAndAddress(cc);
          if (na != null) {
            email.addCc(na.address, na.name);
          }
        }
      }
      if (mail.bcc != null && !mail.bcc.isEmpty()) {
        for (String bcc : mail.bcc) {
          NameAndAddress na = getNameAndAddress(bcc);
          if (na != null) {
            email.addBcc(na.address, na.name);
          }
        }
      }

      // Sets the authenticator again when both credentials are non-empty, while createEmail
      // applies its own check that trims them first.
      if (!Strings.isNullOrEmpty(smtpUser) && !Strings.isNullOrEmpty(smtpPass)) {
        email.setAuthenticator(
            new DefaultAuthenticator(smtpUser, smtpPass));
      }

      // Each attachment id is looked up within the mail's organization, and ids with no matching
      // file are skipped; the stored file name serves as both the attachment name and its
      // description.
      if (mail.attachmentIds != null) {
        for (ObjectId attachmentId : mail.attachmentIds) {
          FileSystem fileSystem = dependencies.get(FileSystem.class);

          GridFSDBFile attachmentFile = fileSystem.findByIdInOrganization(mail.organizationId, attachmentId);
          if (attachmentFile != null) {
            DataSource attachmentDataSource = new GridFsDataSource(attachmentFile);
            email.attach(attachmentDataSource, attachmentFile.getFilename(), attachmentFile.getFilename(), "attachment");
          }
        }
      }

      email.setDebug(false);

      // Builds the MIME message and talks to the SMTP server synchronously on the current thread.
      email.send();
    } catch (EmailException e) {
      // Checked mail errors are logged and wrapped as unchecked, so callers need no throws clause.
      log.error("Exception occurred while sending mail: " + e.getMessage(), e);
      throw new RuntimeException(e);
    } catch (Exception e) {
      // Anything else reaching here can only be unchecked, so it is logged and rethrown unchanged.
      log.error("Exception occurred while sending mail: " + e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Exposes a stored GridFS file as a read-only activation DataSource so it can be attached to a
   * mail; the content type and name come from the stored file.
   */
  public static class GridFsDataSource implements DataSource {
    GridFSDBFile gridFsFile;

    public GridFsDataSource(GridFSDBFile gridFsFile) {
      this.gridFsFile = gridFsFile;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return gridFsFile.getInputStream();
    }

    @Override
    public String getContentType() {
      return gridFsFile.getContentType();
    }

    @Override
    public String getName() {
      return gridFsFile.getFilename();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      // Writing back is not supported, because attachments are only read.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Returns the name and address parsed from the given address text,
   * or null if it is blank or invalid.
   */
  private NameAndAddress getNameAndAddress(String emailAddress) {
    if (StringUtil.isNullOrWhitespace(emailAddress)) {
      return null;
    }
    try {
      InternetAddress iAddress = MailUtil.createInternetAddress(emailAddress);
      // validate() checks if the email is in valid format and throws an AddressException
      iAddress.validate();
      // The name is null when the text has no display-name part, and Commons Email then adds a
      // bare address.
      return new NameAndAddress(iAddress.getPersonal(), iAddress.getAddress());
    } catch (AddressException e) {
      log.debug("Invalid email address: " + emailAddress, e);
      return null;
    }
  }

  /**
   * Picks the message type from the bodies: a non-null HTML body gives an HtmlEmail with the text
   * body as an optional alternative. Otherwise it builds a plain MultiPartEmail whose text is set
   * only when non-empty, so a null HTML body with an empty text body gives a mail with no message
   * set.
   */
  public MultiPartEmail createEmail(String bodyText, String bodyHtml) throws EmailException {
    MultiPartEmail email = null;
    if (bodyHtml != null) {
      HtmlEmail htmlEmail = new HtmlEmail();
      htmlEmail.setCharset("utf-8");
      htmlEmail.setHtmlMsg(bodyHtml);
      if (bodyText != null) {
        htmlEmail.setTextMsg(bodyText);
      }
      email = htmlEmail;
    } else {
      email = new MultiPartEmail();
      email.setCharset("utf-8");
      if (bodyText != null && !bodyText.isEmpty()) {
        email.setMsg(bodyText);
      }
    }
    // Host, port, TLS and SSL flags come from the fields set in brew; credentials are applied only
    // when both are non-blank after trimming.
    email.setHostName(smtpHost);
    email.setSmtpPort(smtpPort);
    if (smtpUser != null && !"".equals(smtpUser.trim()) && smtpPass != null && !"".equals(smtpPass.trim())) {
      email.setAuthentication(smtpUser, smtpPass);
    }
    email.setStartTLSEnabled(smtpTls);
    email.setSSLOnConnect(smtpSsl);
    // Sets utf-8 again after all other settings, for both branches alike.
    email.setCharset("utf-8");
    return email;
  }

  public void sendErrorReport(String logs) {
    // Nothing is sent when crash reports are disabled; otherwise the logs go out as a plain-text
    // mail on the job executor.
    if (configuration.isCrashReportEnabled()) {
      Email mail = new Email()
        .addTo("Acme Flow Crash Paramedic <crash-reports@support.example>")
        .addFrom("Production Appserver <bugs@appserver.example>")
        .subject("Crash")
        .bodyText(logs);
      sendAsync(mail);
    }
  }

  // Registration Mails ///////////////////////////////////////////////////////////////////////////

  public void sendRegistrationMail(String emailAddress, String code) {
    // The link is the configured base URL plus /registration/ and the code, and the invitation
    // mails below reuse the same form.
    String link = configuration.getBaseUrl()+"/registration/"+code;

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("link", link);

    // The template sees only the application name and the link, and the subject is translated
    // separately.
    String bodyText = TemplateLoader.renderTemplate("registrationMail", context);

    // Sent from the registration sender with the cleaned reply-to and queued on the job executor.
    Email mail = new Email()
      .addTo(emailAddress)
      .addFrom(getRegistrationSenderAddress())
      .addReplyTo(replyTo)
      .subject(I18nUtil.i18n("Your invitation to {0}", "Acme Flow"))
      .bodyText(bodyText);

    sendAsync(mail);
  }

  public void sendPasswordResetMail(String emailAddress, String code) {
    // Follows the same shape as sendRegistrationMail, with a password-reset link and template.
    String link = configuration.getBaseUrl()+"/password/reset/"+code;

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("link", link);

    String bodyText = TemplateLoader.renderTemplate("passwordResetMail", context);

    Email mail = new Email()
      .addTo(emailAddress)
      .addFrom(getRegistrationSenderAddress())
      .addReplyTo(replyTo)
      .subject(I18nUtil.i18n("{0} password reset", "Acme Flow"))
      .bodyText(bodyText);

    sendAsync(mail);
  }

  public void sendInviteMailToExistingUser(String inviterName, User existingUser, Organization organization) {
    String link = configuration.getBaseUrl()+"/"+organization.key + "/tasks";

    // The user's locale is set before rendering and before translating the subject so both follow
    // it, and it is cleared only after the mail is queued.
    I18nUtil.setLocale(existingUser);
    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("inviterName", inviterName);
    context.put("organization", organization);
    context.put("link", link);

    String bodyText = TemplateLoader.renderTemplate("inviteExistingUserMail", context);

    Email mail = new Email()
      .addTo(existingUser.emailAddress)
      .addFrom(getRegistrationSenderAddress())
      .addReplyTo(replyTo)
      .subject(I18nUtil.i18n("{0} invited you to organization ''{1}'' in {2}", inviterName, organization.getName(), "Acme Flow"))
      .bodyText(bodyText);

    sendAsync(mail);
    I18nUtil.clearLocale();
  }

  public void sendInviteMailToNewUser(String inviterName, String inviteeMailAddress, Organization organization, String code) {
    String link = configuration.getBaseUrl()+"/registration/"+code;

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("inviterName", inviterName);
    context.put("organization", organization);
    context.put("link", link);
    // New invitees also get the organization's signature in the template context, unlike existing
    // users.
    context.put("signature", Notifications.getSignature(organization));

    String bodyText = TemplateLoader.renderTemplate("inviteNewUserMail", context);

    Email mail = new Email()
      .addTo(inviteeMailAddress)
      .addFrom(getRegistrationSenderAddress())
      .addReplyTo(replyTo)
      .subject(I18nUtil.i18n("{0} invited you to organization ''{1}'' in {2}", inviterName, organization.getName(), "Acme Flow"))
      .bodyText(bodyText);

    sendAsync(mail);
  }

  public void resendInviteMailToNewUser(String inviteeMailAddress, Organization organization, String code) {
    // The reminder carries the same registration link as the first invitation but leaves out the
    // inviter's name.
    String link = configuration.getBaseUrl()+"/registration/"+code;

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("organization", organization);
    context.put("link", link);

    String bodyText = TemplateLoader.renderTemplate("reminderInviteNewUserMail", context);

    Email mail = new Email()
      .addTo(inviteeMailAddress)
      .addFrom(getRegistrationSenderAddress())
      .addReplyTo(replyTo)
      .subject(I18nUtil.i18n("Invitation to organization ''{0}'' in {1}", organization.getName(), "Acme Flow"))
      .bodyText(bodyText);

    sendAsync(mail);
  }

  public void sendInvitationCancelledMail(String inviteeMailAddress, Organization organization, String code) {
    String link = configuration.getBaseUrl()+"/registration/"+code;

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("organization", organization);
    context.put("link", link);

    String bodyText = TemplateLoader.renderTemplate("invitationCancelledMail", context);

    Email mail = new Email()
        .addTo(inviteeMailAddress)
        .addFrom(getRegistrationSenderAddress())
        .addReplyTo(replyTo)
        .subject(I18nUtil.i18n("Invitation to {0} cancelled", organization.getName()))
        .bodyText(bodyText);

    sendAsync(mail);
  }

  public void sendReauthorizeServiceAccountMail(User user, String serviceName) {
    String profileLink = configuration.getBaseUrl() + "/profile";

    // The locale is set for the recipient and cleared before queuing, once the body and subject
    // have been produced.
    I18nUtil.setLocale(user);

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("userName", Notifications.getRecipientName(user));
    context.put("serviceName", serviceName);
    context.put("profileLink", profileLink);

    String bodyText = TemplateLoader.renderTemplate("reauthorizeServiceAccountMail", context);

    // Sent from the no-reply sender and without a reply-to, unlike the registration mails.
    Email mail = new Email()
        .addTo(user.emailAddress)
        .addFrom(getNoReplySenderAddress())
        .subject(I18nUtil.i18n("Reauthorize {0} account", serviceName))
        .bodyText(bodyText);

    I18nUtil.clearLocale();

    sendAsync(mail);
  }

  // Feedback Mails ////////////////////////////////////////////////////////////////////////////////

  public void sendFeedbackMail(Organization org, User actor, Feedback feedback) {
    // Plain-text summary of who sent the feedback and from where; a missing version, browser or
    // URL shows as ---.
    StringBuilder sb = new StringBuilder();
    sb.append("Organization: ").append(org.getName()).append(" (").append(org.id).append(")\n");
    sb.append("User: ").append(actor.getFullName()).append(" (").append(actor.emailAddressLower).append(")\n");
    sb.append("Acme Flow version: ").append(feedback.zenretorVersion != null ? feedback.zenretorVersion : "---").append("\n");
    sb.append("Browser: ").append(feedback.browser != null ? feedback.browser : "---").append("\n");
    sb.append("URL: ").append(feedback.url != null ? feedback.url : "---").append("\n");
    sb.append("Subject: ").append(feedback.subject).append("\n");
    sb.append("Message: \n").append(feedback.message);

    // Reply-to is the acting user, so answering the mail reaches them; the mail is sent
    // synchronously, so SMTP errors reach the caller.
    Email mail = new Email()
      .addTo("feedback@support.example")
      .addFrom(getNoReplySenderAddress())
      .addReplyTo(actor.getMailAddressText())
      .subject("Feedback: " + feedback.subject)
      .bodyText(sb.toString());

    send(mail);
  }

  /**
   * The period runs from today to the day before the same date next year, both printed as
   * dd.MM.yyyy, which covers one year inclusive.
   */
  private String createInvoicePeriodString() {
    String invoicePeriod;

    LocalDateTime today = Time.now();
    LocalDateTime oneYearFromToday = today.plusYears(1).minusDays(1);
    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");

    invoicePeriod = formatter.print(today) + " - " + formatter.print(oneYearFromToday);

    return invoicePeriod;
  }

  // Purchase Order Mails //////////////////////////////////////////////////////////////////////////

  public void sendPurchaseOrderMail(Organization org, User actor, PurchaseOrder order) {
    String recipient;
    String subject;

    // price request
    if ("quote".equals(order.getBillingType())) {
      // Billing type "quote" goes to the sales recipient as a quote request; any other type, null
      // included, goes to the order recipient as a purchase order.
      recipient = configuration.getSalesRecipientAddress();
      subject = String.format("New %s quote request (%s)", "Acme Flow", org.getName());
    } else {
      recipient = configuration.getOrderRecipientAddress();
      subject = String.format("New %s purchase order (%s)", "Acme Flow", org.getName());
    }

    Map<String, Object> context = new HashMap<>();
    context.put("APPLICATION_NAME", "Acme Flow");
    context.put("organization", org);
    context.put("actor", actor);
    context.put("order", order);
    // The license type is turned into a display title through the LicenseManager from the engine
    // dependencies.
    context.put("licenseType", dependencies.get(LicenseManager.class).getLicenseTypeTitle(order.getLicenseType()));
    context.put("invoicePeriod", createInvoicePeriodString());

    String body = TemplateLoader.renderTemplate("purchaseOrderMail", context);

    // Sent synchronously like the feedback mail, with the ordering user as reply-to.
    Email mail = new Email()
      .addTo(recipient)
      .addFrom(getNoReplySenderAddress())
      .addReplyTo(actor.getMailAddressText())
      .subject(subject)
      .bodyText(body);

    send(mail);
  }
}
