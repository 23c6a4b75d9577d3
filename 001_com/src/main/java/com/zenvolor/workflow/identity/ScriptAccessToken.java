package com.zenvolor.workflow.identity;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.impl.util.Time;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Lets a script that runs on the script server call back the SCRIPT endpoints of one organization
 * (and, if set, one case) while it runs (collection tokens, field names in TokenFields).
 */
public class ScriptAccessToken implements Identifiable {

  /** letters and digits only, as RequestContext accepts them in the Authorization header */
  private static final int SECRET_LENGTH = 48;
  private static final int VALIDITY_MINUTES = 15;
  private static final SecureRandom RANDOM = new SecureRandom();

  protected ObjectId id;
  protected String secret;
  protected LocalDateTime expirationDate;
  protected ObjectId organizationId;
  protected ObjectId caseId;

  public ScriptAccessToken() {
  }

  /** with a new random secret, valid for a few minutes */
  public ScriptAccessToken(ObjectId organizationId, ObjectId caseId) {
    this.organizationId = organizationId;
    this.caseId = caseId;
    this.secret = RandomStringUtils.random(SECRET_LENGTH, 0, 0, true, true, null, RANDOM);
    this.expirationDate = Time.now().plusMinutes(VALIDITY_MINUTES);
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getSecret() {
    return secret;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public ObjectId getCaseId() {
    return caseId;
  }
}
