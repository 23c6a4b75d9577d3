/*
 * Holds a login result of token, user and organizations, built by chaining setters.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.rest.Sensitive;

import java.util.List;

public class LoginResponse implements Sensitive {

  public String token;
  public User user;
  public List<Organization> organizations;
  
  public LoginResponse token(String token) {
    this.token = token;
    return this;
  }

  public LoginResponse user(User user) {
    this.user = user;
    return this;
  }

  public LoginResponse organizations(List<Organization> organizations) {
    this.organizations = organizations;
    return this;
  }

  @Override
  public void removeSensitiveInfo() {
    if (token != null) {
      token = "***";
    }
    if (user != null) {
      user.removeSensitiveInfo();
    }
  }
}
