/*
 * Holds the settings of a "zenvolor" account: a base URL and a list of model states stored as
 * choice options. The fluent setters and state() build these values. applyPatches copies both onto
 * a database patch after the inherited fields, and removeRestrictedInformation clears both. When
 * the account is created, the acting user gets edit permission and the user's organization gets
 * view permission.
 */
package com.zenretor.model.service.zenvolor;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.product.acl.OrganizationIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.db.Patch;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.ChoiceOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Account of type "zenvolor"; the type name is what serialized JSON uses to pick this subclass.
 */
@TypeName("zenvolor")
public class ZenvolorAccount extends Account {

  protected String baseUrl;

  protected List<ChoiceOption> states;

  @Override
  protected void removeRestrictedInformation() {
    this.baseUrl = null;
    this.states = null;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public ZenvolorAccount baseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  public List<ChoiceOption> getStates() {
    return states;
  }

  public void setStates(List<ChoiceOption> states) {
    this.states = states;
  }

  public ZenvolorAccount states(List<ChoiceOption> states) {
    this.states = states;
    return this;
  }

  /**
   * The list is created on first use, so an account built without states can still be filled one
   * entry at a time. Each call appends, with no check for a repeated id.
   */
  public ZenvolorAccount state(String id, String title) {
    if (states == null) {
      states = new ArrayList<>();
    }
    states.add(new ChoiceOption()
            .id(id)
            .name(title)
    );
    return this;
  }

  @Override
  public void applyPatches(Patch patch) {
    super.applyPatches(patch);
    patch.arrayObject(states, "states");
    patch.string(baseUrl, "baseUrl");
  }

  @Override
  public void onCreate(final User actor, final Organization organization) {
    this.getAccessInitialized().permission(new UserIdentity(actor.getId()), "edit");
    this.getAccessInitialized().permission(new OrganizationIdentity(organization.getId()), "view");
  }

}
