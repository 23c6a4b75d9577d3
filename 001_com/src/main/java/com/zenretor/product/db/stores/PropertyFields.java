package com.zenretor.product.db.stores;

/**
 * Field names of documents in the properties collection: each document holds one key and its
 * value.
 */
public interface PropertyFields {

  String _ID = "_id";
  String KEY = "k";   // String
  String VALUE = "v";   // String, Long, boolean, Date or embedded object
}
