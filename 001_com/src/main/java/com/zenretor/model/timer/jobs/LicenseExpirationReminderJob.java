/*
 * Daily job that mails each organization's admins when licenses are close to expiring. It collects
 * the organizations that had a LicenseExpirationRemindedEvent in the last DAYS_BACK days and
 * passes them, with DAYS_TO_EXPIRATION, to the license manager. For each returned entry it renders
 * a localized mail per admin and then stores a new reminded event. Finally the job reschedules
 * itself for the next day, with TIME applied.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.Configuration;
import com.zenretor.mail.MailService;
import com.zenretor.mail.Notifications;
import com.zenretor.model.Email;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.admin.LicenseExpirationRemindedEvent;
import com.zenretor.model.aggregations.LicenseExpirationInfo;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.AdminEventStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a reminder mail to the organization admins when licenses expire within {@link #DAYS_TO_EXPIRATION} days.
 **/
@TypeName("licenseExpirationReminder")
public class LicenseExpirationReminderJob extends Job {
  private static final Logger log = LoggerFactory.getLogger(LicenseExpirationReminderJob.class);

  private static Integer[] TIME = { 5, 0, 0, 0 };
  public static final int DAYS_TO_EXPIRATION = 10;
  public static final int DAYS_BACK = 60;

  @Override
  public void execute() {

    OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);

    LocalDateTime today = LocalDateTime.now();
    // The window starts DAYS_BACK days ago with TIME applied by TimeUtil.applyTime and ends now.
    LocalDateTime earlier = TimeUtil.applyTime(today.minusDays(DAYS_BACK), TIME);

    AdminEventStore adminEventStore = dependencies.get(AdminEventStore.class);
    List<ObjectId> orgIds = adminEventStore.findOrganizationsByClassInTimespan(LicenseExpirationRemindedEvent.class, earlier, today);
    LicenseManager licenseManager = dependencies.get(LicenseManager.class);
    List<LicenseExpirationInfo> info = licenseManager.getAggregatedLicenseExpirationInfo(DAYS_TO_EXPIRATION, orgIds);

    UserStore userStore = dependencies.get(UserStore.class);

    for (LicenseExpirationInfo i : info) {
      Organization organization = organizationStore.findById(i.organizationId);
      // Entries whose organization is gone, or that carry no type counts, are skipped without
      // storing an event.
      if (organization == null || i.typeCounts == null) {
        continue;
      }
      // A failure for one organization, such as an empty typeCounts list making get(0) throw, is
      // logged and the loop moves on to the next organization.
      try {
        List<User> recipients = userStore.findByIds(organization.adminIds);
        if(!recipients.isEmpty()) {
          MailService mailService = dependencies.get(MailService.class);
          // The context is shared by all of the organization's admins; only userName changes per
          // recipient.
          Map<String, Object> context = new HashMap<>();
          context.put("APPLICATION_NAME", "Zenvolor Workflow");
          context.put("organization", organization);
          context.put("days", String.valueOf(DAYS_TO_EXPIRATION));
          context.put("counts", i.typeCounts);
          context.put("firstCount", i.typeCounts.get(0));
          context.put("purchaseLink", mailService.getPurchaseLink(organization));

          for (User user : recipients) {
            // The locale is set before rendering the body and the subject, so both use the
            // recipient's language. It is cleared before sending.
            I18nUtil.setLocale(user);
            context.put("userName", Notifications.getRecipientName(user));
            String bodyText = TemplateLoader.renderTemplate("licenseExpirationMail", context);

            Email mail = new Email();
            Configuration configuration = dependencies.get(Configuration.class);
            mail.addFrom(mailService.getNoReplySenderAddress());
            mail.addTo(user.getMailAddressText());
            mail.addReplyTo(configuration.getSalesRecipientAddress());
            mail.subject(I18nUtil.i18n("Your {0} licenses will expire", "Zenvolor Workflow"));
            mail.bodyText(bodyText);
            I18nUtil.clearLocale();

            mailService.send(mail);
          }
        }
        // The event is stored even when the organization has no admin users to mail.
        adminEventStore.insert(LicenseExpirationRemindedEvent.create(organization, organization.adminIds, i.typeCounts));
      } catch (Exception e) {
        log.error("Couldn't send license expiration reminder for organization ("+organization.id+")", e);
      }
    }

    rescheduleFor(TimeUtil.applyTime(Time.now().plusDays(1), TIME));
  }
}
