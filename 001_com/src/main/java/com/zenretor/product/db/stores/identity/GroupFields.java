/*
 * Field names of group documents. LDAP_INFO is a subdocument; its guid and dn keys, in the nested
 * interface, are joined to it with a dot in queries.
 */
package com.zenretor.product.db.stores.identity;

public interface GroupFields { 
  public static final String _ID = "_id";
  public static final String NAME = "name";
  public static final String ORGANIZATION_ID = "organizationId";
  public static final String USER_IDS = "userIds";
  public static final String LDAP_INFO = "ldapInfo";
  
  interface LdapGroupInfoFields {
    public static final String GUID = "guid";
    public static final String DN = "dn";
    
  }
}
