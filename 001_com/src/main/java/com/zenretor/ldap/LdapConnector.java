/*
 * Reads users, groups and admin member lists from an LDAP directory such as Active Directory and
 * turns them into LdapUser and LdapGroup objects. One InitialLdapContext is opened lazily on first
 * use and shared by every lookup and search; it stays open until close() is called. Before any
 * directory query, the public methods call ensureInitialized, which reads the root DSE for the
 * naming contexts, builds the user and group schema DNs from the schema context, and compiles the
 * member range regex. Group membership is read through getMemberDns, which follows ranged
 * "member;range=" chunks until the server returns the last one, and each member DN is then looked
 * up and checked by its objectCategory.
 */
package com.zenretor.ldap;

import com.zenretor.controllers.model.LdapGroup;
import com.zenretor.controllers.model.LdapUser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector for Active Directory or other LDAP implementations.
 * Includes methods for the retrieval of users, groups and admins.
 * The returned data is already transformed to our own model classes.
 */
public class LdapConnector {

  /**
   * Shared by the static logging helpers at the end of the class, so it has to be static as well.
   */
  private static final Logger log = LoggerFactory.getLogger(LdapConnector.class);

  /**
   * JNDI factory class of the JDK's built-in LDAP provider, passed as INITIAL_CONTEXT_FACTORY when
   * the shared context is created.
   */
  static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  /**
   * Supplies the URL, bind credentials and the group DNs that select users, admins and groups;
   * each of these may be null.
   */
  private LdapConfiguration ldapConfiguration;
  /**
   * Created on the first call to getInitialLdapContext and reused by every later lookup and
   * search; only close() releases it.
   */
  private InitialLdapContext initialContext;
  /**
   * Flag controlling the initialization of the connector which is intended to be
   * deferred until the connector is really used.
   */
  private boolean initialized = false;

  /* Initialized in method ensureInitialized */
  private LdapName DEFAULT_NAMING_CONTEXT;
  /**
   * Must be set before initSchemaTypes runs, because both schema type names are composed under it;
   * initRootDSEAttributes also uses it as the marker that the root DSE has already been read.
   */
  private LdapName SCHEMA_NAMING_CONTEXT;
  private LdapName ROOT_DOMAIN_NAMING_CONTEXT;
  /**
   * Full DNs of the group and person schema objects, for example
   * "CN=Group,CN=Schema,CN=Configuration,DC=example,DC=com"; isCategory compares an entry's
   * objectCategory against them.
   */
  private LdapName GROUP_SCHEMA_TYPE;
  private LdapName USER_SCHEMA_TYPE;
  /**
   * Patterns for the recognition and parsing of range-specific group member information.
   * LDAP servers are allowed to reduce the amount of group information returned per query
   * and may restrict the proposed result set to a pre-configured limit. Attributes like "member"
   * or "memberOf" may by this have a "range" addition which indicates what members are part of this
   * result set. The unranged attributes are expected to indicate that fact or return zero entries in such cases.
   * This pattern is used to parse the upper range value of such attributes (see getRangeEnd()).
   */
  private Pattern MEMBER_RANGE_PATTERN;

  /**
   * Opens no connection; the directory is first contacted when a public method triggers
   * ensureInitialized or a lookup.
   */
  public LdapConnector(LdapConfiguration ldapConfiguration) {
    this.ldapConfiguration = ldapConfiguration;
  }

  /**
   * The order matters: the root DSE is read first so that SCHEMA_NAMING_CONTEXT exists for
   * initSchemaTypes. The flag is set only after every step succeeds, so an init that throws is
   * tried again on the next call.
   */
  protected void ensureInitialized() {
    if (initialized) {
      return;
    }
    log.debug("Starting LDAP connector initialization.");
    initRootDSEAttributes();
    initSchemaTypes();
    // With the default pattern this compiles to the regex member;range=(\d+)-(\d+), so group 2
    // captures the upper bound of a ranged attribute id. A final chunk such as
    // "member;range=1500-*" does not match.
    MEMBER_RANGE_PATTERN = Pattern.compile(String.format(getAttributeIdGroupMemberRangePattern(),
      "(\\d+)",
      "(\\d+)"
    ));
    initialized = true;
    log.debug("Finished LDAP connector initialization.");
  }

  /**
   * An object-scope search on the empty name reads the single root DSE entry. There,
   * schemaNamingContext is required and its absence throws, while the default and root domain
   * contexts are optional and stay null when missing.
   */
  protected void initRootDSEAttributes() {
    if (SCHEMA_NAMING_CONTEXT != null) {
      return;
    }
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
    NamingEnumeration<SearchResult> search = null;
    try {
      search = getInitialLdapContext().search("", "(objectclass=*)", controls);
      if (search.hasMore()) {
        Attributes attributes = search.next().getAttributes();
        String schemaName = (String) getAttributeValue(attributes, getAttributeIdSchemaNamingContext());
        if (schemaName == null) {
          throw new LdapInitializationException("Couldn't initialize LDAP schema naming context.");
        }
        log.debug(String.format("%s: %s", getAttributeIdSchemaNamingContext(), schemaName));
        SCHEMA_NAMING_CONTEXT = new LdapName(schemaName);

        String defaultName = (String) getAttributeValue(attributes, getAttributeIdDefaultNamingContext());
        if (defaultName != null) {
          log.debug(String.format("%s: %s", getAttributeIdDefaultNamingContext(), defaultName));
          DEFAULT_NAMING_CONTEXT = new LdapName(defaultName);
        }

        String rootDomainName = (String) getAttributeValue(attributes, getAttributeIdRootDomainNamingContext());
        if (rootDomainName != null) {
          log.debug(String.format("%s: %s", getAttributeIdRootDomainNamingContext(), rootDomainName));
          ROOT_DOMAIN_NAMING_CONTEXT = new LdapName(rootDomainName);
        }
      }
    } catch (NamingException e) {
      log.error("Couldn't initialize LDAP naming contexts.", e);
      throw new LdapInitializationException("Couldn't initialize LDAP naming contexts.", e);
    } finally {
      try {
        if (search != null) {
          search.close();
        }
      } catch (NamingException e) {
        log.error("Couldn't close LDAP connection.", e);
        throw new LdapInitializationException("Couldn't close LDAP connection.", e);
      }
    }
  }

  /**
   * Each result is the configured relative name prepended to the schema context, for example
   * "CN=Person" plus "CN=Schema,CN=Configuration,DC=example,DC=com".
   */
  protected void initSchemaTypes() {
    try {
      USER_SCHEMA_TYPE = composeName(SCHEMA_NAMING_CONTEXT, getUserSchemaType());
      log.debug(String.format("%s: %s", "User schema type", USER_SCHEMA_TYPE.toString()));
      GROUP_SCHEMA_TYPE = composeName(SCHEMA_NAMING_CONTEXT, getGroupSchemaType());
      log.debug(String.format("%s: %s", "Group schema type", GROUP_SCHEMA_TYPE.toString()));
    } catch(NamingException e) {
      throw new LdapInitializationException("Couldn't initialize Ldap schema types.", e);
    }
  }

  /**
   * Joins the two as strings, so extension must itself be a valid RDN sequence such as "CN=Group";
   * otherwise the LdapName constructor throws.
   */
  protected LdapName composeName(LdapName base, String extension) throws NamingException {
    return new LdapName(extension + "," + base.toString());
  }

  /* Begin settings and LDAP attribute ids */

  protected String getAttributeIdUserFullName() {
    return "cn";
  }

  protected String getAttributeIdUserEmail() {
    return "mail";
  }

  protected String getAttributeIdUserFirstName() {
    return "givenName";
  }

  protected String getAttributeIdUserLastName() {
    return "sn";
  }

  protected String getAttributeIdObjectGUID() {
    return "objectGUID";
  }

  protected String getAttributeIdUserSAMAccountName() {
    return "sAMAccountName";
  }

  protected String getAttributeIdUserPrincipalName() {
    return "userPrincipalName";
  }

  protected String getAttributeIdGroupName() {
    return "cn";
  }

  protected String getAttributeIdGroupMember() {
    return "member";
  }

  /**
   * Prefix matched with startsWith by getRangeMemberId, so it recognises any range suffix the
   * server appends.
   */
  protected String getAttributeIdGroupMemberRangeIndicator() {
    return "member;range";
  }

  /**
   * Pattern description for range-specific member attributes.
   * Includes two parameters which are the lower range value and the upper range value.
   * @see LdapConnector#getAttributeIdGroupMemberRangeIndicator()
   */
  protected String getAttributeIdGroupMemberRangePattern() {
    return "member;range=%s-%s";
  }

  protected String getObjectClassUser() {
    return "person";
  }

  protected String getObjectClassGroup() {
    return "group";
  }

  protected String getAttributeIdObjectCategory() {
    return "objectCategory";
  }

  protected String getAttributeIdUserGroups() {
    return "memberOf";
  }

  /**
   * These ids become the returning attributes of user reads; createLdapUser can only fill fields
   * whose attribute appears in this list.
   */
  protected String[] getAttributesIdsForUser() {
    return new String[] {
      getAttributeIdUserFullName(),
      getAttributeIdUserLastName(),
      getAttributeIdUserFirstName(),
      getAttributeIdUserEmail(),
      getAttributeIdObjectGUID(),
      getAttributeIdUserSAMAccountName(),
      getAttributeIdUserPrincipalName()
    };
  }

  /**
   * Used both to read a group's members and to build LdapGroup; "member" is the unranged
   * attribute, which servers may leave empty for large groups.
   */
  protected String[] getAttributeIdsForGroup() {
    return new String[] {
      getAttributeIdGroupName(),
      getAttributeIdGroupMember(),
      getAttributeIdObjectGUID()
    };
  }

  protected String getAttributeIdSchemaNamingContext() {
    return "schemaNamingContext";
  }

  protected String getAttributeIdDefaultNamingContext() {
    return "defaultNamingContext";
  }

  protected String getAttributeIdRootDomainNamingContext() {
    return "rootDomainNamingContext";
  }

  protected String getAttributeIdLdapVersion() {
    return "supportedLDAPVersion";
  }

  /**
   * A relative name that composeName places under the schema naming context, not a full DN.
   */
  protected String getGroupSchemaType() {
    return "CN=Group";
  }

  protected String getUserSchemaType() {
    return "CN=Person";
  }

  /* End settings and LDAP attribute ids */

  public String getDefaultNamingContext() {
    // Returns DEFAULT_NAMING_CONTEXT as set from the root DSE, where this attribute is optional.
    ensureInitialized();
    return DEFAULT_NAMING_CONTEXT.toString();
  }

  public String getRootDomainNamingContext() {
    ensureInitialized();
    return ROOT_DOMAIN_NAMING_CONTEXT.toString();
  }

  public String getSchemaNamingContext() {
    ensureInitialized();
    return SCHEMA_NAMING_CONTEXT.toString();
  }

  /**
   * Without a configured user group the result is an empty list and no lookup is made; otherwise
   * only members whose category is person are returned.
   */
  public List<LdapUser> getUsers() {
    ensureInitialized();
    String userGroupDn = ldapConfiguration.getUserGroupDn();
    if(userGroupDn == null) {
      return new ArrayList<>();
    }
    return getUsersInGroup(userGroupDn);
  }

  /**
   * The binding string built from the dashed GUID is used as the search base with object scope, so
   * at most the one entry it names is read. A failed search is logged and gives null, as does a
   * GUID that matches no entry.
   */
  public LdapUser getUser(String dashedGuid) {
    ensureInitialized();
    String query = ObjectGUIDTools.createGUIDBindingString(dashedGuid);
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
    controls.setReturningAttributes(getAttributesIdsForUser());
    NamingEnumeration<SearchResult> search = null;
    LdapUser user = null;
    try {
      search = getInitialLdapContext().search(query, "(objectclass=*)", controls);
      if (search.hasMore()) {
        // The DN is the one the server returns for the found entry.
        SearchResult result = search.next();
        user = createLdapUser(result.getNameInNamespace(), result.getAttributes());
      }
    } catch (NamingException e) {
      log.error("Couldn't retrieve user by GUID.", e);
    } finally {
      // Closes only the search; the shared initial context stays open for later calls.
      closeSilent(search);
    }
    return user;
  }

  /**
   * Returns raw member DNs without checking that they are users. A missing, unreachable or
   * non-group admin DN gives an empty list instead of an error.
   */
  public List<String> getAdminUserDns() {
    ensureInitialized();
    List<String> memberDns = new ArrayList<>();
    if (ldapConfiguration.getAdminGroupDn() != null) {
      LdapContext adminGroup = lookup(ldapConfiguration.getAdminGroupDn());
      if (adminGroup == null || !isGroup(adminGroup)) {
        closeSilent(adminGroup);
        return memberDns;
      }
      memberDns = getMemberDns(adminGroup);
      closeSilent(adminGroup);
    }
    return memberDns;
  }

  /**
   * The configured DN is only checked to be resolvable, while each of its members is kept only if
   * its category is group. Members that fail to resolve or are not groups are skipped, so the
   * result can be shorter than the member list.
   */
  public List<LdapGroup> getGroups() {
    ensureInitialized();
    List<LdapGroup> groups = new ArrayList<>();
    if (ldapConfiguration.getGroupGroupDn() != null) {
      LdapContext groupsGroup = lookup(ldapConfiguration.getGroupGroupDn());
      if (groupsGroup != null) {
        List<String> memberDns = getMemberDns(groupsGroup);
        for (String memberDn : memberDns) {
          LdapContext group = lookup(memberDn);
          if (group == null || !isGroup(group)) {
            closeSilent(group);
            continue;
          }
          // Attribute read failures here are thrown as RuntimeException by getAttributes; the
          // catch below only covers createLdapGroup.
          Attributes memberAttributes = getAttributes(group, getAttributeIdsForGroup());
          try {
            LdapGroup ldapGroup = createLdapGroup(memberDn, memberAttributes);
            groups.add(ldapGroup);
          } catch (NamingException e) {
            log.error(String.format("Couldn't retrieve LDAP group %s", memberDn), e);
          } finally {
            closeSilent(group);
          }
        }
      }
      closeSilent(groupsGroup);
    }
    return groups;
  }

  /**
   * Needs no initialization, because lookup only uses the shared context; any lookup failure, not
   * only a missing entry, gives false.
   */
  public boolean exists(String dn) {
    LdapContext object = lookup(dn);
    closeSilent(object);
    return object != null;
  }

  public boolean isGroup(String dn) {
    ensureInitialized();
    LdapContext group = lookup(dn);
    boolean isGroup = group != null && isGroup(group);
    closeSilent(group);
    return isGroup;
  }

  protected boolean isGroup(LdapContext context) {
    return isCategory(context, GROUP_SCHEMA_TYPE);
  }

  protected boolean isUser (LdapContext context) {
    return isCategory(context, USER_SCHEMA_TYPE);
  }

  /**
   * An entry without objectCategory, or any naming error, counts as not matching. The values are
   * compared as LdapName objects rather than as strings, which tolerates differences in case and
   * spacing between the server's value and the composed schema DN.
   */
  protected boolean isCategory (LdapContext context, LdapName schemaName) {
    String category = null;
    try {
      Attributes attributes = context.getAttributes("", new String[]{getAttributeIdObjectCategory()});
      category = (String) getAttributeValue(attributes, getAttributeIdObjectCategory());
      if (category == null) {
        return false;
      }
      LdapName name = new LdapName(category);
      return schemaName.equals(name);
    } catch (NamingException e) {
      log.error("Error while checking Ldap object category: " + category, e);
      return false;
    }
  }

  /**
   * When no ranged id is present, every member comes from the plain "member" attribute. Otherwise
   * chunks are requested in turn: for "member;range=0-1499" the upper bound 1499 leads to a
   * request for "member;range=1500-*", and the loop ends once a returned id has no numeric upper
   * bound, such as "1500-*". The values are appended in the order the server returns them.
   */
  protected List<String> getMemberDns(LdapContext group) {
    List<String> memberDns = new LinkedList<>();
    Attributes groupAttributes = getAttributes(group, getAttributeIdsForGroup());
    String rangedMemberId = getRangeMemberId(groupAttributes);
    if(rangedMemberId == null) {
      memberDns = convertEnumarationToList(getAttributeValues(groupAttributes, getAttributeIdGroupMember()));
    } else {
      int upperRange;
      do {
        List<String> memberPart = convertEnumarationToList(getAttributeValues(groupAttributes, rangedMemberId));
        memberDns.addAll(memberPart);
        upperRange = getRangeEnd(rangedMemberId);
        if(upperRange != -1) {
          int lowerRange = upperRange + 1;
          String range = String.format(getAttributeIdGroupMemberRangePattern(),
            lowerRange,
            "*"
          );
          // Requests only the next range, so the returned attributes hold just the following
          // chunk.
          groupAttributes = getAttributes(group, new String[] {range});
          rangedMemberId = getRangeMemberId(groupAttributes);
        }
      } while (upperRange != -1);
    }
    return memberDns;
  }

  /**
   * A null enumeration, meaning the attribute is absent, gives an empty list. Each value is cast
   * to String, so this is meant for DN-valued attributes only.
   */
  protected List<String> convertEnumarationToList(Enumeration<?> enumeration) {
    List<String> values = new LinkedList<>();
    if (enumeration == null) {
      return values;
    } else {
      while (enumeration.hasMoreElements()) {
        values.add((String) enumeration.nextElement());
      }
      return values;
    }
  }

  protected boolean hasRangedMembers(Attributes groupAttributes) {
    return getRangeMemberId(groupAttributes) != null;
  }

  /**
   * Returns the first attribute id starting with the range indicator, or null when none does. The
   * id enumeration is closed on both paths.
   */
  protected String getRangeMemberId(Attributes groupAttributes) {
    NamingEnumeration<String> ids = groupAttributes.getIDs();
    while (ids.hasMoreElements()) {
      String id = ids.nextElement();
      if (id.startsWith(getAttributeIdGroupMemberRangeIndicator())) {
        closeSilent(ids);
        return id;
      }
    }
    closeSilent(ids);
    return null;
  }

  /**
   * Returns -1 when the id does not match the pattern, for example "member;range=1500-*", or when
   * the digits overflow an int; getMemberDns treats -1 as the last chunk.
   */
  protected int getRangeEnd(String memberRange) {
    Matcher matcher = MEMBER_RANGE_PATTERN.matcher(memberRange);
    if (matcher.matches() && matcher.groupCount() == 2) {
      try {
        return Integer.valueOf(matcher.group(2));
      } catch (NumberFormatException e) {
        log.error("Couldn't parse upper member range value: " + matcher.group(2), e);
        return -1;
      }
    }
    return -1;
  }

  /**
   * A group DN that cannot be resolved gives an empty list. Each member's DN is taken from the
   * server's own full name for that entry, not from the member value.
   */
  protected List<LdapUser> getUsersInGroup(String groupDn) {
    List<LdapUser> groupMembers = new ArrayList<>();
    LdapContext group = lookup(groupDn);
    if (group != null) {
      List<String> memberDns = getMemberDns(group);
      for (String memberDn : memberDns) {
        LdapContext member = lookup(memberDn);
        if (member == null || !isUser(member)) {
          closeSilent(member);
          continue;
        }
        Attributes memberAttributes = getAttributes(member, getAttributesIdsForUser());
        // The member context is closed only after its DN and attributes have been read.
        LdapUser groupMember = createLdapUser(getDn(member), memberAttributes);
        groupMembers.add(groupMember);
        closeSilent(member);
      }
      closeSilent(group);
    }
    return groupMembers;
  }

  /**
   * When cn is missing, the full name is built from the given name and surname: "Ada" and
   * "Lovelace" give "Ada Lovelace", only "Lovelace" gives "Lovelace", and neither gives an empty
   * string.
   */
  protected LdapUser createLdapUser(String dn, Attributes userAttributes) {
    String fullName = (String) getAttributeValue(userAttributes, getAttributeIdUserFullName());
    // fallback
    if (fullName == null) {
      String firstName = (String) getAttributeValue(userAttributes, getAttributeIdUserFirstName());
      String lastName = (String) getAttributeValue(userAttributes, getAttributeIdUserLastName());
      StringBuilder nameBuilder = new StringBuilder();
      if (firstName != null) {
        nameBuilder.append(firstName);
      } if (firstName != null && lastName != null) {
        nameBuilder.append(" ");
      } if (lastName != null) {
        nameBuilder.append(lastName);
      }
      fullName = nameBuilder.toString();
    }
    LdapUser user = new LdapUser();
    user.name = fullName;
    user.givenName = (String) getAttributeValue(userAttributes, getAttributeIdUserFirstName());
    user.surname = (String) getAttributeValue(userAttributes, getAttributeIdUserLastName());
    user.emailAddress = (String) getAttributeValue(userAttributes, getAttributeIdUserEmail());
    user.dn = dn;
    // objectGUID arrives as byte[] because the shared context lists it as a binary attribute.
    user.guid = convertGUID ((byte[]) getAttributeValue(userAttributes, getAttributeIdObjectGUID()));
    user.samAccountName = (String) getAttributeValue(userAttributes, getAttributeIdUserSAMAccountName());
    user.principalName = (String) getAttributeValue(userAttributes, getAttributeIdUserPrincipalName());
    return user;
  }

  protected String convertGUID(byte[] rawGuid) {
    return ObjectGUIDTools.convertToDashedString(rawGuid);
  }

  /**
   * memberCount and memberDns reflect only the values of the unranged "member" attribute in the
   * given attributes; ranged chunks are not followed here.
   */
  protected LdapGroup createLdapGroup(String dn, Attributes attributes) throws NamingException {
    String name = (String) getAttributeValue(attributes, getAttributeIdGroupName());
    String guid = convertGUID ((byte[]) getAttributeValue(attributes, getAttributeIdObjectGUID()));
    LdapGroup group = new LdapGroup();
    group.name = name;
    group.dn = dn;
    group.guid = guid;
    group.memberCount = 0;
    group.memberDns = new ArrayList<>();

    Enumeration<?> ldapMembers = getAttributeValues(attributes, getAttributeIdGroupMember());
    if (ldapMembers != null) {
      for (Object next; ldapMembers.hasMoreElements();) {
        next = ldapMembers.nextElement();
        group.memberCount++;
        group.memberDns.add((String) next);
      }
    }
    return group;
  }

  /**
   * Accepts null, so callers can close the result of a failed lookup without checking it; close
   * errors are logged and not thrown.
   */
  protected void closeSilent(LdapContext context) {
    try {
      if (context != null) {
        context.close();
      }
    } catch (NamingException e) {
      log.error("Error closing LDAP context: " + e.getMessage(), e);
    }
  }

  protected void closeSilent(NamingEnumeration enumeration) {
    try {
      if (enumeration != null) {
        enumeration.close();
      }
    } catch (NamingException e) {
      log.error("Error closing naming enumeration: " + e.getMessage(), e);
    }
  }

  /**
   * The DN is trimmed before the lookup. Failures are logged and return null, which callers treat
   * as "not found"; the caller owns the returned context and has to close it.
   */
  public LdapContext lookup(String dn) {
    try {
      return (LdapContext) getInitialLdapContext().lookup(trimIfNotNull(dn));
    } catch (NamingException e) {
      log.error(String.format("Couldn't perform LDAP for DN=%s lookup.", dn), e);
      return null;
    }
  }

  /**
   * Unlike lookup, a failure here is wrapped in an unchecked exception and is not swallowed.
   */
  protected String getDn(LdapContext ldapContext) {
    try {
      return ldapContext.getNameInNamespace();
    } catch (NamingException e) {
      throw new RuntimeException("Couldn't get distinguished name from ldap context: " + e.getMessage(), e);
    }
  }

  /**
   * Reads attributes of the context's own entry, named by the empty relative name, limited to
   * attributeIds.
   */
  private Attributes getAttributes(LdapContext ldapContext, String[] attributeIds) {
    try {
      return ldapContext.getAttributes("", attributeIds);
    } catch (NamingException e) {
      throw new RuntimeException("Couldn't get attributes from ldap context: " + e.getMessage(), e);
    }
  }

  /**
   * Returns only the first value of a multi-valued attribute and null when the attribute is
   * absent, which callers use for optional fields.
   */
  protected Object getAttributeValue(Attributes attributes, String attributeId) {
    try {
      final Attribute attribute = attributes.get(attributeId);
      return attribute != null ? attribute.get() : null;
    } catch (NamingException e) {
      throw new RuntimeException("Couldn't perform ldap lookup: " + e.getMessage(), e);
    }
  }

  /**
   * Returns every value of the attribute, or null when it is absent; convertEnumarationToList and
   * createLdapGroup both handle the null case.
   */
  protected Enumeration<?> getAttributeValues(Attributes attributes, String attributeId) {
    try {
      final Attribute attribute = attributes.get(attributeId);
      return attribute != null ? attribute.getAll() : null;
    } catch (NamingException e) {
      throw new RuntimeException("Couldn't get all attributes (" + attributeId + "): " + e.getMessage(), e);
    }
  }

  /**
   * Binds with simple authentication using the trimmed URL, username and password from the
   * configuration, and asks for LDAP version 3. A failed bind is thrown as
   * LdapInitializationException rather than returned as null.
   */
  private InitialLdapContext createInitialLdapContext() {
    try {
      Properties environment = new Properties();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
      environment.put(Context.PROVIDER_URL, trimIfNotNull(ldapConfiguration.getUrl()));
      environment.put(Context.SECURITY_AUTHENTICATION, "simple");
      environment.put(Context.SECURITY_PRINCIPAL, trimIfNotNull(ldapConfiguration.getUsername()));
      environment.put(Context.SECURITY_CREDENTIALS, trimIfNotNull(ldapConfiguration.getPassword()));
      /* LDAP */
      environment.put("java.naming.ldap.version", "3");
      // Makes JNDI return objectGUID as a byte array instead of a string, which is what
      // convertGUID expects.
      environment.put("java.naming.ldap.attributes.binary", "objectGUID");
      return new InitialLdapContext(environment, null);
    } catch (NamingException e) {
      log.error("Couln't create LDAP context.", e);
      throw new LdapInitializationException("Couldn't create LDAP context.", e);
    }
  }

  /**
   * Creates the context on the first call; every later call returns the same instance.
   */
  public InitialLdapContext getInitialLdapContext() {
    if (initialContext == null) {
      initialContext = createInitialLdapContext();
    }
    return initialContext;
  }

  /**
   * Closes only the shared initial context; contexts returned by lookup have to be closed by their
   * callers.
   */
  public void close() {
    closeSilent(initialContext);
  }

  /**
   * Keeps null as null, so unset configuration values reach the JNDI environment unchanged.
   */
  private String trimIfNotNull(String original) {
    return original != null ? original.trim() : null;
  }

  /**
   * Debug helper that dispatches on the runtime type. Search results and enumerations come back
   * here for their nested objects, so nested structures are logged recursively.
   */
  public static void logObject(Object object) {
    if (object == null) {
      log.debug("object is null");
    } else if (object instanceof Enumeration) {
      logEnumeration((Enumeration)object);
    } else if (object instanceof SearchResult) {
      logSearchResult((SearchResult)object);
    } else if (object instanceof LdapContext) {
      logLdapContext((LdapContext)object);
    } else {
      log.debug("Unknown class " + object + " (" + object.getClass().getName() + ")");
    }
  }

  private static void logLdapContext(LdapContext ldapContext) {
    log.debug("LdapContext " + ldapContext);
  }

  private static void logSearchResult(SearchResult searchResult) {
    log.debug("SearchResult.getObject():");
    logObject(searchResult.getObject());
    log.debug("SearchResult.getAttributes():");
    logAttributes(searchResult.getAttributes());
  }

  /**
   * Logs each attribute's first value with its class, then every value again on an indented line;
   * naming errors are rethrown unchecked.
   */
  private static void logAttributes(Attributes attributes) {
    try {
      for (NamingEnumeration<? extends Attribute> attributesIterator = attributes.getAll(); attributesIterator.hasMore();) {
        javax.naming.directory.Attribute attribute = attributesIterator.next();
        Object value = attribute.get();
        log.debug("  [" + attribute.getID() + "] " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
        NamingEnumeration<?> allValues = attribute.getAll();
        if (allValues != null)
          for (NamingEnumeration<?> attributeEntries = allValues; attributeEntries.hasMore();) {
            value = attributeEntries.next();
            log.debug("    " + value + " (" + value.getClass().getName() + ")");
          }
      }
    }
    catch (NamingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The loop body is empty because the update clause both advances the enumeration and logs each
   * element.
   */
  static void logEnumeration(Enumeration<?> enumeration) {
    if (enumeration != null) {
      for (; enumeration.hasMoreElements(); logObject(enumeration.nextElement())) {
      }
    } else {
      log.debug("enumeration is null");
    }
  }

  public void notifyZenretorStartup() {
    if (!Boolean.TRUE.equals(ldapConfiguration.getAutoSyncUsers()) && Boolean.TRUE.equals(ldapConfiguration.getAutoSyncGroups())) {
    }
  }

}
