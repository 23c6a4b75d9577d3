package com.zenretor.product.db.stores;

/**
 * Field names for Zenvolor account documents.
 */
public interface ZenvolorAccountFields {

  String BASE_URL = "baseUrl";
  String STATES = "states";
}
