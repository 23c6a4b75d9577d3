package com.zenretor.rest;

import java.util.Map;

/**
 * Body of an update request: the typed object plus the raw json map, so that a field sent as null
 * can be told apart from a field that was not sent.
 */
public class PatchUpdate<T> {

  public T updates;
  public Map<String,Object> jsonUpdates;

  public PatchUpdate() {
  }

  public PatchUpdate(T updates, Map<String,Object> jsonUpdates) {
    this.updates = updates;
    this.jsonUpdates = jsonUpdates;
  }

  /** true when no field was sent */
  public boolean isEmpty() {
    return jsonUpdates == null || jsonUpdates.isEmpty();
  }

  /** true when the field was sent, even with a null value */
  public boolean contains(String field) {
    return jsonUpdates != null && jsonUpdates.containsKey(field);
  }
}
