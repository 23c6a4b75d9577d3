/*
 * Field names of feature documents: key, packages and license types.
 */
package com.zenretor.product.db.stores;

public interface FeatureFields {

  String KEY = "key";
  String PACKAGES ="packages";
  String LICENSE_TYPES = "licenseTypes";
  
}
