/*
 * Field names of release note documents; RELEASE_DATE is indexed and sorts the listings.
 */
package com.zenretor.product.db.stores;

public interface ReleaseNotesFields {

  String _ID = "_id";
  String TITLE = "title";
  String VERSION = "version";
  String RELEASE_DATE = "releaseDate";
  String NOTES = "notes";
}
