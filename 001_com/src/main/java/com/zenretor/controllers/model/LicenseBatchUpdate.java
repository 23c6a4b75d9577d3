/*
 * Pairs a list of object ids with a patch of License fields. Both setters return this for chaining
 * and store the given references as they are.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.license.License;
import com.zenretor.rest.PatchUpdate;

import java.util.List;

import org.bson.types.ObjectId;

public class LicenseBatchUpdate {

  public List<ObjectId> references;
  public PatchUpdate<License> data;

  public LicenseBatchUpdate references(List<ObjectId> references) {
    this.references = references;
    return this;
  }

  public LicenseBatchUpdate data(PatchUpdate<License> data) {
    this.data = data;
    return this;
  }
}
