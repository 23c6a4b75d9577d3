package com.zenvolor.util.ldap;

/**
 * Helpers for building LDAP queries and names.
 */
public class LdapUtil {

  /**
   * One entry found in the directory.
   */
  public static class LdapDataSet {

    /** The distinguished name of the entry. */
    public final String qualifiedName;
    /** The objectSid in its readable form (S-1-...), or null if the entry has none. */
    public final String sid;
    public final String name;
    public final String email;
    /** The distinguished names of the groups the entry is a direct member of, or null. */
    public final String[] memberOf;

    public LdapDataSet(String qualifiedName, String sid, String name, String email, String[] memberOf) {
      this.qualifiedName = qualifiedName;
      this.sid = sid;
      this.name = name;
      this.email = email;
      this.memberOf = memberOf;
    }
  }

  /**
   * Removes the characters that would change the structure of a search filter it is put into
   * ('(', ')', '*', '\' and NUL), so a user given name filter cannot add filter terms. Null gives
   * an empty string.
   */
  public static String cleanFilterFromInjections(String filter) {
    if (filter == null) {
      return "";
    }
    return filter.replaceAll("[()*\\\\\\x00]", "");
  }

  /**
   * JNDI reads a string name as a composite name, in which '/' separates the components. A
   * distinguished name can contain '/' in its values, so each one is escaped as "\/".
   */
  public static String escapeSlashesInDnForJndi(String distinguishedName) {
    if (distinguishedName == null) {
      return null;
    }
    return distinguishedName.replace("/", "\\/");
  }
}
