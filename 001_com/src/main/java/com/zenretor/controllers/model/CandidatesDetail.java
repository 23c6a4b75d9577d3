/*
 * Holds a list of candidate users together with a total count, which callers set separately from
 * the list size.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CandidatesDetail {

  public static final int CAPACITY = 10;

  public long count;
  public List<User> items = new ArrayList<>();

  public void add(User user) {
    items.add(user);
  }

  public void addAll(Collection<User> users) {
    // A null collection is ignored instead of throwing.
    if (users != null) {
      items.addAll(users);
    }
  }

}
