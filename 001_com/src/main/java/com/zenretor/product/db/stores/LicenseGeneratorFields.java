/*
 * Names license generator document fields; type, packages and the two dates share names with
 * LicenseFields.
 */
package com.zenretor.product.db.stores;

public interface LicenseGeneratorFields {
    
  String AUTO_ASSIGN = "autoAssign";
  String CREATION_DATE = "creationDate";
  String EXPIRATION_DATE = "expirationDate";
  String ORGANIZATION_ID = "organizationId";
  String PACKAGES = "packages";
  String TYPE = "type";
}
