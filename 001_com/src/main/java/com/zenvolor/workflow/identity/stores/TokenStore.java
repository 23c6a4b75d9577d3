/*
 * Persists script access tokens in the "tokens" collection and looks them up by secret. Tokens are
 * built from an organization id and a case id. A lookup matches only a token whose expiration date
 * is later than the current time, and is served by the ascending index on the secret field.
 */
package com.zenvolor.workflow.identity.stores;

import com.zenretor.mongo.Index;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.AbstractGenericStore;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.util.Time;
import com.zenvolor.workflow.identity.ScriptAccessToken;

import java.util.Arrays;
import java.util.List;

import org.bson.types.ObjectId;

public class TokenStore extends AbstractGenericStore<ScriptAccessToken> {

  public TokenStore() {
    super("tokens");
  }

  @Override
  protected String getEntityName() {
    return "token";
  }

  @Override
  protected Class<ScriptAccessToken> getEntityClass() {
    return ScriptAccessToken.class;
  }

  @Override
  public List<Index> getIndexes() {
    // This index backs the equality match on secret in findBySecret.
    return Arrays.asList(
        new Index().ascending(TokenFields.SECRET)
      );
  }

  public ScriptAccessToken createToken(ObjectId organizationId, ObjectId caseId) {
    return insert(new ScriptAccessToken(organizationId, caseId));
  }

  public ScriptAccessToken findBySecret(String secret) {
    // Null, empty or whitespace-only secrets return null before any query runs.
    if (StringUtil.isNullOrWhitespace(secret)) {
      return null;
    }
    // only tokens that have not yet expired
    return findEntity("find-token-by-secret", new Query()
        .equal(TokenFields.SECRET, secret)
        .gt(TokenFields.EXPIRATION_DATE, Time.now().toDate()));
  }
}
