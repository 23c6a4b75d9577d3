/*
 * Holds a group's id and name, copied from a Group or set directly.
 */
package com.zenretor.product.activities.script;

import com.zenretor.model.Group;

import org.bson.types.ObjectId;

public class GroupValue {
  public ObjectId id;
  public String name;
  
  public GroupValue() {
  }

  public GroupValue (Group group) {
    this.id = group.getId();
    this.name = group.getName();
  }
}
