/*
 * Names license document fields used to look up licenses by organization, user, type, package and
 * dates.
 */
package com.zenretor.product.db.stores;

public interface LicenseFields {

  String ORGANIZATION_ID = "organizationId";
  String INVITEE = "invitee";
  String USER_ID = "userId";
  String PACKAGES = "packages";
  String EXPIRATION_DATE = "expirationDate";
  String CREATION_DATE = "creationDate";
  String GENERATED_BY_ID = "generatedById";
  String TYPE = "type";
}
