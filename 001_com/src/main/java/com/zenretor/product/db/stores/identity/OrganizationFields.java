/*
 * Field names of stored organization documents. They cover the key and name, creation time and
 * creator, administrator, member and system-user references, license settings, a disabled flag,
 * custom CSS, an email signature, a certificate, the time zone, an LDAP connector and invitations.
 */
package com.zenretor.product.db.stores.identity;

public interface OrganizationFields {

  public static final String _ID = "_id";
  public static final String NAME = "name";
  public static final String KEY = "key";
  public static final String CUSTOM_CSS = "customCSS";
  public static final String CREATED = "created";
  public static final String ADMIN = "admin";
  public static final String ADMIN_IDS = "adminIds";
  public static final String ADMINS = "admins";
  public static final String MEMBER_IDS = "memberIds";
  public static final String SYSTEM_USERS = "systemUsers";
  public static final String SYSTEM_USER_IDS = "systemUserIds";
  public static final String LICENSE_REQUIRED = "licenseRequired";
  public static final String LICENSE_PROFILE_IDS = "licenseProfileIds";
  public static final String DISABLED = "disabled";
  public static final String CREATED_BY = "createdBy";
  public static final String EMAIL_SIGNATURE = "emailSignature";
  public static final String CERTIFICATE = "certificate";
  public static final String TIME_ZONE = "timeZone";
  public static final String LDAP_CONNECTOR = "ldapConnector";
  public static final String INVITATIONS = "invitations";
}
