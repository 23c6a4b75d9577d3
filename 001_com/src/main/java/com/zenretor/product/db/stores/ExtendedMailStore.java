/*
 * Keeps extended mails per recipient and locks them in batches: unlocked mails created within a
 * window starting at a base time are flagged, then read back. The lock state is the presence of
 * the locked field, which the find and count queries test.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mail.safe.ExtendedMail;
import com.zenretor.model.timer.jobs.EmailDebounceJob;
import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;

public class ExtendedMailStore extends AbstractGenericStore<ExtendedMail> {

  public ExtendedMailStore() {
    super("extendedMails");
  }
  
  @Override
  protected String getEntityName() {
    return "extendedMail";
  }

  @Override
  protected Class<ExtendedMail> getEntityClass() {
    return ExtendedMail.class;
  }

  /**
   * A single index on recipient, the field every query here filters on.
   */
  public List<Index> getIndexes() {
    return Collections.singletonList(new Index().ascending(ExtendedMailFields.RECIPIENT));
  }

  public List<ExtendedMail> lockMails(String recipient, LocalDateTime baseTime) {
    Query findLatestQuery = createUnlockedQuery(recipient);
    // The window is inclusive at both ends, running from baseTime to baseTime plus the maximum
    // store time of the debounce job.
    filterTimespanInclusive(findLatestQuery, ExtendedMailFields.CREATION_TIME, baseTime, baseTime.plusMillis(EmailDebounceJob.MAXIMUM_STORE_TIME_MILLIS));

    return lockMails(recipient, findLatestQuery);
  }

  private List<ExtendedMail> lockMails(String recipient, Query query) {
    Update lockUpdate = createUpdate()
      .set(ExtendedMailFields.LOCKED, true);

    update("update-extendedMail-lock", query, lockUpdate, true);
    // The read-back query has no time window, so it returns every locked mail of the recipient,
    // including those locked by earlier calls.
    return findEntities("find-extendedMail-locked", createFindQuery(recipient, true));
  }

  public List<ExtendedMail> unlockedMails(String recipient) {
    return findEntities("find-extendedMail-unlocked", createFindQuery(recipient, false));
  }

  private Query createFindQuery(String recipient, boolean locked) {
    Query query = createQuery()
      .equal(ExtendedMailFields.RECIPIENT, recipient);

    // Locked is tested by the field's existence, so a locked field with any value, even false,
    // counts as locked.
    if (locked) {
      query.exists(ExtendedMailFields.LOCKED);
    }
    else {
      query.doesNotExist(ExtendedMailFields.LOCKED);
    }
    return query;
  }

  private Query createUnlockedQuery(String recipient) {
    return createQuery()
        .equal(ExtendedMailFields.RECIPIENT, recipient)
        .doesNotExist(ExtendedMailFields.LOCKED);
  }

  public boolean hasUnlockedMailsForRecipient(String recipient, LocalDateTime baseTime) {
    Query findLatestQuery = createFindQuery(recipient, false);
    filterTimespanInclusive(findLatestQuery, ExtendedMailFields.CREATION_TIME, baseTime, baseTime.plusMillis(EmailDebounceJob.MAXIMUM_STORE_TIME_MILLIS));
    return count("count-extendedMail-unlocked", findLatestQuery) > 0;
  }
}
