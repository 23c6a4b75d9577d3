/*
 * Keeps authentication handovers in the "authenticationHandovers" collection on the generic store
 * base. Beyond the inherited operations it adds one lookup, which matches the reference field
 * exactly.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.model.service.AuthenticationHandover;
import com.zenretor.product.db.stores.AbstractGenericStore;

public class AuthenticationHandoverStore extends AbstractGenericStore<AuthenticationHandover> {

  public AuthenticationHandoverStore() {
    super("authenticationHandovers");
  }

  @Override
  protected String getEntityName() {
    return "handover";
  }

  @Override
  protected Class<AuthenticationHandover> getEntityClass() {
    return AuthenticationHandover.class;
  }
  
  public AuthenticationHandover findByReference(String ref) {
    return findEntity("find-authentication-handover", 
      createQuery()
      .equal(AuthenticationHandoverFields.REFERENCE, ref));
  }
}
