/*
 * Persists service accounts in the "accounts" collection through the mongoMapper and dbCollection
 * inherited from AbstractStore, converting each Account to a BasicDBObject on write and back on
 * read. Single and list lookups both map results through mongoToAccount, so a lookup with no match
 * gives null rather than an Account. Access-checked lookups build their filter in
 * createAccountQuery from the service key, an optional account id and the actions the actor must
 * hold. A Patch from createPatch is meant to be passed on to updateAccount, which runs its query
 * and update in one findAndModify call.
 */
package com.zenretor.product.db.stores;

import com.zenretor.mail.MailService;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.OauthAccount;
import com.zenretor.model.service.Service;
import com.zenretor.model.service.zenvolor.ZenvolorAccount;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.rest.PatchUpdate;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class AccountStore extends AbstractStore {

  public AccountStore() {
    super("accounts");
  }

  /**
   * Targets the original account by its id; the typed updates then write their changes into the
   * Patch, which the caller passes to updateAccount.
   */
  public Patch createPatch(Account original, PatchUpdate<Account> patchUpdate) {
    Query query = new Query()._id(original.getId());
    Patch patch = new Patch(mongoMapper, patchUpdate.jsonUpdates, original, query); 
    patchUpdate.updates.applyPatches(patch);
    return patch;
  }

  public void insertAccount(Account account) {
    BasicDBObject dbAccount = (BasicDBObject) mongoMapper.write(account);
    dbCollection.insert("insert-account", dbAccount);
    // Copies the _id that the driver adds during insert back onto the account, so callers can use
    // its id right after inserting.
    account.id((ObjectId) dbAccount.get("_id"));
  }

  public void saveAccount(Account account) {
    BasicDBObject dbAccount = (BasicDBObject) mongoMapper.write(account);
    // The driver's save inserts when the document has no _id and otherwise replaces the stored
    // document with that _id; either way the id is copied back.
    dbCollection.save("save-account", dbAccount);
    account.id((ObjectId) dbAccount.get("_id"));
  }

  public Account findById(ObjectId accountId) {
    BasicDBObject query = new Query()._id(accountId).get();
    return findOne("find-account-by-id", query);
  }

  /**
   * Also requires the organization id to match, so an account id from another organization gives
   * null.
   */
  public Account findById(ObjectId accountId, ObjectId organizationId) {
    BasicDBObject query = new Query()
            ._id(accountId)
            .equal("organizationId", organizationId)
            .get();
    return findOne("find-account-by-id-in-org", query);
  }

  protected Account findOne(String name, Query query) {
    return findOne(name, query.get());
  }

  protected Account findOne(String name, BasicDBObject query) {
    BasicDBObject dbAccount = dbCollection.findOne(name, query);
    return mongoToAccount(dbAccount);
  }

  /**
   * A null document, as from a lookup with no match, returns null without calling the mapper.
   */
  protected Account mongoToAccount(BasicDBObject dbAccount) {
    if (dbAccount!=null) {
      return mongoMapper.read(dbAccount, Account.class);
    }
    return null;
  }
  
  protected List<Account> find(String name, Query query) {
    List<Account> accounts = new ArrayList<>();
    DBCursor dbCursor = dbCollection.find(name, query.get());
    // Cursor settings carried by the query are applied before iteration starts, so they shape
    // which documents are read.
    query.applyCursorConfigs(dbCursor);
    while (dbCursor.hasNext()) {
      BasicDBObject dbAccount = (BasicDBObject) dbCursor.next();
      Account account = mongoToAccount(dbAccount);
      accounts.add(account);
    }
    return accounts;
  }
  
  /**
   * Adds no access condition; the query is used exactly as the caller built it.
   */
  public List<Account> findAccountsUnchecked(Query query) {
    return find("find-accounts-unchecked", query);
  }

  /**
   * Returns every account for the service key, and for the account id when one is given, whose
   * access grants the actor "view" or "restricted".
   */
  public List<Account> findAccountsViewOrRestricted(Organization organization, User actor, String serviceKey, ObjectId accountId) {
    return find("find-account-view", createAccountQueryViewOrRestricted(organization, actor, serviceKey, accountId));
  }

  public Account findAccountView(Organization organization, User actor, String serviceKey, ObjectId accountId) {
    return findOne("find-account-view", createAccountQueryView(organization, actor, serviceKey, accountId));
  }

  public Account findAccountViewOrRestricted(Organization organization, User actor, String serviceKey, ObjectId accountId) {
    return findOne("find-account-view-restricted", createAccountQueryViewOrRestricted(organization, actor, serviceKey, accountId));
  }

  protected Query createAccountQueryView(Organization organization, User actor, String serviceKey, ObjectId accountId) {
    return createAccountQuery(organization, actor, serviceKey, accountId, "view");
  }

  protected Query createAccountQueryViewOrRestricted(Organization organization, User actor, String serviceKey, ObjectId accountId) {
    return createAccountQuery(organization, actor, serviceKey, accountId, "view", "restricted");
  }

  /**
   * The view and view-or-restricted lookups differ only in the actions passed here to access.
   */
  protected Query createAccountQuery(Organization organization, User actor, String serviceKey, ObjectId accountId, String... actions) {
    Query query = new Query()
            .equal("serviceKey", serviceKey)
            .equalOpt("_id", accountId)
            .access(actor, organization, actions);
    return query;
  }

  public Account updateAccount(Patch patch) {
    // The query and update come from the Patch, so the match condition set in createPatch decides
    // which document changes.
    BasicDBObject dbAccount = dbCollection.findAndModify("update-account", patch.getQuery().get(), patch.getUpdate().get());
    return mongoMapper.read(dbAccount, Account.class);
  }

  public void delete(ObjectId accountId) {
    dbCollection.remove("delete-account", new Query()._id(accountId).get());
  }
  
  /**
   * Matches on the organization id listed under access.view; the cast fails if the matching
   * account is not a ZenvolorAccount.
   */
  public ZenvolorAccount findZenvolorAccountByOrganizationId(ObjectId organizationId) {
    return (ZenvolorAccount) findOne("find-zenvolor-account", new Query().equal("access.view.id", organizationId));
  }
  
  /**
   * Acts only on the change to needing authorization: when the flag is already true nothing is
   * saved and no mail is sent, so repeated calls do not resend the mail. A null flag counts as
   * false.
   */
  public void needsAuthorization(OauthAccount account) {
    if (!Boolean.TRUE.equals(account.getNeedsAuthorization())) {
      account.needsAuthorization(true);
      saveAccount(account);
      User user = resolve(UserStore.class).findById(account.getUserId());
      Service service = resolve(ServiceRegistry.class).getService(account.getServiceKey());
      // The flag is saved even when the user or service cannot be found; only the mail is skipped
      // then.
      if (user!=null && service!=null) {
        resolve(MailService.class).sendReauthorizeServiceAccountMail(user, service.getName());
      }
    }
  }
}
