/*
 * Names the fields of stored LDAP configuration documents; ID is the Mongo primary key that the
 * store sorts on.
 */
package com.zenretor.product.db.stores;

public interface LdapConfigurationFields {

  String ADMIN_GROUP_DN = "adminGroupDn";
  String GROUP_GROUP_DN = "groupGroupDn";
  String ID = "_id";
  String LICENSE_INFO = "licenseInfo";
  String ORGANIZATION_ID = "organizationId";
  String PASSWORD = "password";
  String URL = "url";
  String USERNAME = "username";
  String USER_GROUP_DN = "userGroupDn";
  String VALID = "valid";
}
