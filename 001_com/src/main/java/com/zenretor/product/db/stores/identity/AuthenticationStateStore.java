/*
 * Keeps authentication states in the "authenticationStates" collection on the generic store base
 * and adds two single-document lookups, one on the reference field and one on the state field.
 * Each query filters on that one field alone, with no organization or user scoping.
 */
package com.zenretor.product.db.stores.identity;

import com.zenretor.model.service.AuthenticationState;
import com.zenretor.product.db.stores.AbstractGenericStore;

public class AuthenticationStateStore extends AbstractGenericStore<AuthenticationState>{

  public AuthenticationStateStore() {
    super("authenticationStates");
  }

  @Override
  protected String getEntityName() {
    return "auth-state";
  }

  @Override
  protected Class<AuthenticationState> getEntityClass() {
    return AuthenticationState.class;
  }

  public AuthenticationState findByReference(String ref) {
    return findEntity("find-auth-state-reference", 
      createQuery()
      .equal(AuthenticationStateFields.REFERENCE, ref));
  }

  public AuthenticationState findByState(String state) {
    return findEntity("find-auth-state-state", 
      createQuery()
      .equal(AuthenticationStateFields.STATE, state));
  }

}
