package com.zenretor.product.activities.script;

import com.zenretor.model.User;

import org.bson.types.ObjectId;

/**
 * Id, name and email address of a user, in a form scripts can read.
 */
public class UserValue {
  public ObjectId id;
  public String firstName;
  public String lastName;
  public String emailAddress;

  public UserValue() {
  }

  public UserValue(User user) {
    this.id = user.getId();
    this.firstName = user.getFirstName();
    this.lastName = user.getLastName();
    this.emailAddress = user.getEmailAddress();
  }
}
