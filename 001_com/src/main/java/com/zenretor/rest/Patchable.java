package com.zenretor.rest;

import com.zenretor.product.db.Patch;

/**
 * A model that accepts updates through a PatchUpdate; it decides which fields a patch may change.
 */
public interface Patchable<T> {

  void applyPatches(Patch patch);

}
