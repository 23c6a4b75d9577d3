/*
 * Field names for user documents; the dotted constants address fields inside the passwordReset
 * subdocument, such as "passwordReset.code".
 */
package com.zenretor.product.db.stores.identity;

public interface UserFields {
  public String _ID             = "_id";
  public String DISABLED        = "disabled"; 
  public String EMAIL_ADDRESS   = "emailAddress";
  public String EMAIL_ADDRESS_LOWER = "emailAddressLower";
  public String FIRST_NAME      = "firstName";
  public String GROUP_IDS       = "groupIds";
  public String LAST_NAME       = "lastName";
  public String LDAP_INFO       = "ldapInfo";
  public String ORGANIZATION_IDS = "organizationIds";
  public String PASSWORD_HASH   = "passwordHash";
  public String PASSWORD_RESET  = "passwordReset";
  public String PASSWORD_RESET_CODE  = "passwordReset.code";
  public String PASSWORD_RESET_SENT  = "passwordReset.sent";
  public String PERMISSIONS     = "permissions";
  public String PREFERENCES     = "preferences";
  public String SYSTEM_ADMIN    = "systemAdmin";
  public String SYSTEM_USER     = "systemUser";
  public String TOKEN           = "token";
  public String PASSWORD = "password";
  public String PHONE = "phone";
  public String COUNTRY = "country";
  public String COLOR = "color";
  
  /**
   * Field names grouped apart from the top-level user fields; they carry no ldapInfo prefix.
   */
  public interface LdapUserInfoFields {
    public String GUID = "guid";
    public String DN = "dn";
    public String SAM_ACCOUNT_NAME = "samAccountName";
    public String PRINCIPAL = "principal";
  }

}
