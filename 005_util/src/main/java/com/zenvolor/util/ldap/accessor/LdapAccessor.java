/*
 * Reads users, groups and containers from an LDAP directory that uses AD attributes, and turns
 * entries into external user and group objects keyed by their readable objectSid. Searches go
 * through findIn, which opens a fresh context from the env table built in the constructor, pages
 * through sorted results, and maps each entry to a data set of DN, SID, name, mail and memberOf.
 * Most lookups first walk every container and organizational unit below each search root with
 * one-level searches, then query each container in turn. The SID-based lookups instead run subtree
 * searches on the roots directly. SIDs move between callers as readable strings and are converted
 * to or from the escaped binary form the directory stores.
 */
package com.zenvolor.util.ldap.accessor;

import com.zenvolor.util.ldap.LdapUtil;
import com.zenvolor.util.ldap.model.VolatileExternalEntitiesResult;
import com.zenvolor.util.ldap.model.VolatileExternalEntity;
import com.zenvolor.util.ldap.model.VolatileExternalGroup;
import com.zenvolor.util.ldap.model.VolatileExternalUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no open connection between calls: each search or attribute read opens its own context from
 * env and closes it in a finally block before returning.
 */
public class LdapAccessor implements ILdapAccessor
{
    /**
     * Upper bound on the page size requested per round trip in findIn, and the result cap used for
     * the subtree SID lookups.
     */
    private static final int MAX_PAGE_SIZE = 1000;

    /*
     * AD Attributes and object classes
     */
    private static final String LDAP_ATTRIBUTE_AD_MAIL = "mail";
    /**
     * Arrives as a byte array because the constructor registers it as binary; calculateSid and
     * getObjectSid cast to byte[] on that basis.
     */
    private static final String LDAP_ATTRIBUTE_AD_OBJECT_SID = "objectSid";
    /**
     * Compared with 513 in QUERY_PART_IS_DOMAIN_USER.
     */
    private static final String LDAP_ATTRIBUTE_AD_PRIMARY_GROUP_ID = "primaryGroupID";
    /**
     * Matched against the part after the last backslash of a DOMAIN\name login in
     * getUserByLoginName.
     */
    private static final String LDAP_ATTRIBUTE_AD_SAM_ACCOUNT_NAME = "sAMAccountName";
    private static final String LDAP_ATTRIBUTE_AD_USER_ACCOUNT_CONTROL = "userAccountControl";
    /**
     * Matched against whole logins that contain no backslash in getUserByLoginName.
     */
    private static final String LDAP_ATTRIBUTE_AD_USER_PRINCIPAL_NAME = "userPrincipalName";
    /**
     * Searched together with organizationalUnit when getContainersIn walks the tree.
     */
    private static final String LDAP_OBJECT_CLASS_AD_CONTAINER = "container";
    private static final String LDAP_OBJECT_CLASS_AD_GROUP = "group";
    private static final String LDAP_OBJECT_CLASS_AD_USER = "user";
    
    /*
     * Other AD stuff
     */
    // In chain matching (evaluate include all nested groups / structure transitively)
    private static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";
    /**
     * Bitwise-AND matching rule: a term matches when the attribute ANDed with the given number is
     * non-zero. QUERY_PART_USER_ENABLED negates it, so only entries whose userAccountControl has
     * the value-2 bit clear pass.
     */
    private static final String LDAP_MATCHING_RULE_BIT_AND = "1.2.840.113556.1.4.803";
    private static final String LDAP_MATCHING_RULE_BIT_OR = "1.2.840.113556.1.4.804";
    
    /*
     * Common query parts
     */
    private static final String QUERY_PART_USER_ENABLED = "(!(" + LDAP_ATTRIBUTE_AD_USER_ACCOUNT_CONTROL + ":"
            + LDAP_MATCHING_RULE_BIT_AND + ":=2))";
    /**
     * Used alone as the group filter when no name filter is given.
     */
    private static final String QUERY_PART_IS_AD_GROUP = "(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + ")";
    /**
     * Used by getAllUsersInGroups in place of memberOf terms whenever a selected SID passes
     * isDomainUsersGroup.
     */
    private static final String QUERY_PART_IS_DOMAIN_USER = "(" + LDAP_ATTRIBUTE_AD_PRIMARY_GROUP_ID + "=" + 513 + ")";
    /**
     * Ancestors of a DN (= userPN in our case) means: find all groups that contain this userPN, including groups that contain this group *recursively*
     */
    private static final String QUERY_PART_PREFIX_ANCESTORS_WITH_MEMBER_ATTRIBUTE = "(member:" + LDAP_MATCHING_RULE_IN_CHAIN + ":=";
    /**
     * The caller places the escaped DN between prefix and suffix, giving a term of the form
     * (member:<rule>:=<DN>).
     */
    private static final String QUERY_PART_SUFFIX_ANCESTORS_WITH_MEMBER_ATTRIBUTE = ")";

    /**
     * Descendants of a DN (=groupDN in our case) means: find all accounts (users or machines!) that are part of groupDN, including groups inside groupDN *recursively*
     */
    private static final String QUERY_PART_PREFIX_DESCENDANTS_WITH_MEMBER_OF_ATTRIBUTE = "(" + "memberOf" + ":" + LDAP_MATCHING_RULE_IN_CHAIN + ":=(";
    private static final String QUERY_PART_SUFFIX_DESCENDANTS_WITH_MEMBER_OF_ATTRIBUTE = ")";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapAccessor.class);

    /* List of strings containing a fully qualified name for any root */
    private String[] root;
    /**
     * Connection settings shared by every context this class opens; filled once in the constructor
     * and only read afterwards, so every operation binds as the same user.
     */
    private Hashtable<String, String> env;
   
    /**
     * @param host  The LDAP URL, like ldap://ldap.example:389
     * @param searchRoots A list of roots
     * @param userString The user name to authenticate 
     * @throws NamingException
     */
    public LdapAccessor(String host, String[] searchRoots, String userString, String pw) throws NamingException {
        
        // The array is stored as given; getAllContainers and the subtree lookups iterate it on
        // every call.
        this.root = searchRoots;

        // Set up environment for creating initial context for JNDI
        env = new Hashtable<String, String>();
        // Only stores settings. No connection is made until a method creates an
        // InitialLdapContext, so bad credentials or an unreachable host surface on the first query
        // rather than here.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, host);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userString);
        env.put(Context.SECURITY_CREDENTIALS, pw);
        // Referrals returned by the server are followed by the provider rather than being handed
        // back to the caller.
        env.put(Context.REFERRAL, "follow");
        /*
         * LDAP version 2 has a limited search filter-syntax.
         * For using in chain matching rule the usage of LDAP v3 is mandatory
         * So force configured LDAPv3 via setting the property
         */
        env.put("java.naming.ldap.version", "3");

        /*
         * Have the objectSID returned as a byte array, so it can be converted to its readable form later.
         */
        env.put("java.naming.ldap.attributes.binary","objectSid");
    }

    /**
     * Collects groups first, then enabled users, from every container, optionally narrowed to
     * names that contain nameFilter. The combined list is then sorted by name and the window from
     * offset to offset+pageSize is cut out. Each container search stops near neededPagesSize, so
     * the sort covers only what was fetched.
     */
    @Override
    public VolatileExternalEntitiesResult getAvailableExternalEntities(final int offset, final int pageSize, String nameFilter)
            throws NamingException, IOException
    {
        // Cleaned here because getUsersIn and getGroupsIn splice it without escaping into
        // name=*...* terms.
        nameFilter = LdapUtil.cleanFilterFromInjections(nameFilter);
        ArrayList<VolatileExternalEntity> list = new ArrayList<VolatileExternalEntity>();
        // Example: offset 40 with pageSize 20 gives 60, which is raised to 101 below; offset 500
        // with pageSize 50 keeps 550.
        int neededPagesSize = offset + pageSize;
        /*
         * Always retrieve at least LDAP_PAGE_SIZE + 1 results, so that if there are ecactly page_size results, we know that there are some more
         */
        final int LDAP_PAGE_SIZE = 100;
        if (neededPagesSize < LDAP_PAGE_SIZE + 1)
            neededPagesSize = LDAP_PAGE_SIZE + 1;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Querying all containers for '" + nameFilter + "'");
        }
        // One walk serves both passes, so each container is searched twice, once for groups and
        // once for users.
        List<String> containers = getAllContainers();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Found " + containers.size() + " containers");
        }

        for (String s : containers)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Querying container " + s + " for groups...");
            }
            for (LdapUtil.LdapDataSet found : getGroupsIn(s, nameFilter, neededPagesSize))
            {
                // The SID becomes the entity id, so entries without one are dropped with a
                // warning.
                if (found.sid != null)
                {
                    list.add(new VolatileExternalGroup(found.sid, found.name, "ldap"));
                }
                else
                {
                    LOGGER.warn("Group " + found.qualifiedName + " has no objectSID and is therefore not returned to the caller");
                }
            }
        }
        // Groups fill the list before any user is added, so the user count can be derived later
        // from the total minus this number.
        int nrOfGroups = list.size();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Found " + nrOfGroups + " groups.");
        }

        for (String s : containers)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Querying container " + s + " for users...");
            }
            for (LdapUtil.LdapDataSet found : getUsersIn(s, nameFilter, neededPagesSize))
            {
                if (found.sid != null)
                {
                    list.add(new VolatileExternalUser(found.sid, found.name, "ldap", found.email));
                }
                else
                {
                    LOGGER.warn("User " + found.qualifiedName + " has no objectSID and is therefore not returned to the caller");
                }
            }
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Found " + (list.size() - nrOfGroups) + " users.");
        }

        int totalSize = 0;
        // The total is set only when the collected list cannot have been cut short by the search
        // limit: either it holds no more than 100 entries, or it is smaller than the requested
        // window. Otherwise totalSize stays 0.
        if (list.size() <= LDAP_PAGE_SIZE || list.size() < offset + pageSize)
        {
            // Example with offset 0 and pageSize 20: 101 fetched entries leave totalSize at 0,
            // while 80 entries set it to 80.
            totalSize = list.size();
        }

        List<VolatileExternalEntity> pagedList = new ArrayList<VolatileExternalEntity>();
        // When offset is at or past the end of the list, the page stays empty and the sort is
        // skipped.
        if (offset < list.size())
        {

            // Sort by Name, case insensitive of both user and group
            Collections.sort(list, new Comparator<VolatileExternalEntity>()
            {
                @Override
                public int compare(VolatileExternalEntity o1, VolatileExternalEntity o2)
                {
                    // Groups and users are interleaved here by name, so the group-first order of
                    // collection does not survive into the page.
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
                }
            });

            // Stops at the window end or the list end, whichever comes first: offset 90 with
            // pageSize 20 on 101 entries copies indices 90 to 100, eleven entries.
            for (int i = offset; i < offset + pageSize && i < list.size(); i++)
            {
                pagedList.add(list.get(i));
            }
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Returning paged result (offset=" + offset + ", pageSize=" + pageSize + "): ");
            // toJson runs for each returned entry only when debug logging is on.
            for (VolatileExternalEntity e : pagedList)
                LOGGER.debug(e.toJson().toString());
        }

        return new VolatileExternalEntitiesResult(pagedList, totalSize);
    }

    /**
     * Builds an AND of objectClass user and the enabled test, plus a substring match on name when
     * nameFilter is non-empty. For example, "ann" yields
     * (&(name=*ann*)(objectClass=user)(!(...))). findIn's default SearchControls make this a
     * one-level search of container's direct children only.
     */
    private List<LdapUtil.LdapDataSet> getUsersIn(String container, String nameFilter, int neededPagesSize)
            throws NamingException, IOException
    {
        if (nameFilter.length() > 0)
        {
            return findIn(
                    container,
                    "(&(name=*" + nameFilter + "*)(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")" + QUERY_PART_USER_ENABLED + ")",
                    neededPagesSize);
        }
        else
        {
            return findIn(container, "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")" + QUERY_PART_USER_ENABLED + ")", neededPagesSize);
        }
    }

    /**
     * Same shape as getUsersIn but for objectClass group, and without the enabled test.
     */
    private List<LdapUtil.LdapDataSet> getGroupsIn(String container, String nameFilter, int neededPagesSize) throws NamingException,
            IOException
    {
        if (nameFilter.length() > 0)
        {
            return findIn(
                    container,
                    "(&(name=*" + nameFilter + "*)(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + "))",
                    neededPagesSize);
        }
        else
        {
            return findIn(container, QUERY_PART_IS_AD_GROUP, neededPagesSize);
        }
    }

    /**
     * Depth-first walk: each container or OU directly under container is added and then its own
     * children, so a parent always precedes its descendants in result. The search has no result
     * cap.
     */
    private void getContainersIn(String container, Collection<String> result) throws NamingException,
            IOException
    {
        List<LdapUtil.LdapDataSet> finds = findIn(
                container,
                "(|(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_CONTAINER + ")" + "(" + "objectClass"
                        + "=organizationalUnit))");

        for (LdapUtil.LdapDataSet found : finds)
        {
            result.add(found.qualifiedName);
            getContainersIn(found.qualifiedName, result);
        }
    }

    /**
     * Each root is appended after everything beneath it. For a root R whose child A holds B, the
     * list reads A, B, R, and R itself is then searched as a container too.
     */
    private List<String> getAllContainers() throws NamingException, IOException
    {
        List<String> result = new ArrayList<String>();
        for (String rootEntry : root)
        {
            getContainersIn(rootEntry, result);
            result.add(rootEntry);
        }
        return result;
    }

    /**
     * Reads the objectSid of the entry with the given DN in its readable form, or null if it has none.
     *
     * @param distinguishedName based on CN and member attribute in ldap
     * @throws NamingException
     */
    public String getObjectSid(String distinguishedName) throws NamingException
    {
        // Opens a separate context per call, so getObjectSids binds once per DN.
        LdapContext ctx = new InitialLdapContext(env, null);
        try
        {
            Attributes attrs = ctx.getAttributes(LdapUtil.escapeSlashesInDnForJndi(distinguishedName));
            if (attrs != null) {
                Attribute sidAttribute = attrs.get(LDAP_ATTRIBUTE_AD_OBJECT_SID);
                if (sidAttribute != null)
                {
                    // This cast depends on the binary attribute setting made in the constructor.
                    byte[] sid = (byte[]) sidAttribute.get();
                    return getSidAsReadableString(sid);
                }
            }
            return null;
        }
        finally
        {
            ctx.close();
        }
    }

    /**
     * @param distinguishedNames based on CN in ldap
     * @throws NamingException
     */
    public String[] getObjectSids(String[] distinguishedNames) throws NamingException
    {
        // Positions match the input array. A DN without objectSid leaves null at its index, and
        // any NamingException aborts the whole conversion.
        String[] result = new String[distinguishedNames.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = getObjectSid(distinguishedNames[i]);
        }
        return result;
    }

    /**
     * Searches each root's whole subtree for an objectSid equal to the escaped id and returns the
     * DN of the first hit. Roots are tried in order, later roots are skipped once one matches, and
     * null comes back when none do.
     */
    public String getDistinguishedNameForSid(String externalUserOrGroupId) throws NamingException, IOException {

        String filter = "(" + LDAP_ATTRIBUTE_AD_OBJECT_SID + "=" + escapeFilterValue(String.valueOf(externalUserOrGroupId)) + ")";

        for (String container : root) {
            List<LdapUtil.LdapDataSet> finds = findIn(container, filter, MAX_PAGE_SIZE, getSubtreeSearchControls());
            Iterator<LdapUtil.LdapDataSet> iterator = finds.iterator();
            if (iterator.hasNext()) {
                // should only exist unique
                LdapUtil.LdapDataSet res = iterator.next();
                return res.qualifiedName;
            }
        }
        return null;
    }

    /**
     * Users are tried before groups, and each attempt walks all containers. A group id therefore
     * costs two full scans, and a disabled user's id falls through to the group lookup.
     */
    @Override
    public VolatileExternalEntity getEntity(String id) throws NamingException, IOException
    {
        VolatileExternalUser veu = getUser(id);
        if (veu != null)
            return veu;
        else
            return getUserGroup(id);
    }

    /**
     * Resolves a login to one user with direct group SIDs. Unlike getUser, this filter has no
     * enabled test.
     */
    @Override
    public VolatileExternalUser getUserByLoginName(String loginStr) throws NamingException, IOException {
        List<String> containers = getAllContainers();
        if (loginStr == null) return null;
        String searchQuery = null;

        if (loginStr.contains("\\")) {
            // The regex "\\\\" is one literal backslash: "DOMAIN\name" splits into DOMAIN and
            // name, and only the last piece is matched.
            String[] split = loginStr.split("\\\\");
            searchQuery = "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")("
                    + LDAP_ATTRIBUTE_AD_SAM_ACCOUNT_NAME + "=" + escapeFilterValue(split[split.length-1]) + "))";
        }
        else {
            // e.g. a userPrincipalName like user@domain
            searchQuery = "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")("
                    + LDAP_ATTRIBUTE_AD_USER_PRINCIPAL_NAME + "=" + escapeFilterValue(loginStr) + "))";
        }

        // The first container with exactly one match wins. Containers with several matches are
        // logged and skipped, and null is returned if no container matches.
        for (String container : containers)
        {
            // A cap of 10 is enough to tell one match from several.
            List<LdapUtil.LdapDataSet> resultList = findIn(container, searchQuery,
                    10);

            if (resultList.size() == 1)
            {
                LdapUtil.LdapDataSet result = resultList.get(0);
                VolatileExternalUser user = new VolatileExternalUser(result.sid, result.name, "ldap",
                        result.email);
                // memberOf holds the DNs of directly listed groups; each one is turned into a SID
                // by its own attribute read.
                if (result.memberOf != null)
                {
                    user.setGroupIds(getObjectSids(result.memberOf));
                }
                return user;
            }
            else if (resultList.size() > 1)
            {
                LOGGER.error("List of LdapDataSets for user " + loginStr + " is bigger than 1.");
            }
        }
        return null;
    }

    /**
     * Finds one enabled user by readable SID and fills its direct group SIDs, using the same
     * first-unique-match rule across containers as getUserByLoginName.
     */
    @Override
    public VolatileExternalUser getUser(String userId) throws NamingException, IOException
    {
        List<String> containers = getAllContainers();
        // The objectSid needs to be formatted correctly => see getSidAsHexByteString method
        String userIdAsBytes = getSidAsHexByteString(userId);
        for (String container : containers)
        {
            List<LdapUtil.LdapDataSet> resultList = findIn(container, "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")("
                    + LDAP_ATTRIBUTE_AD_OBJECT_SID + "=" + userIdAsBytes + ")" + QUERY_PART_USER_ENABLED
                    + ")", 10);

            // As in getUserByLoginName, several matches in one container are logged and the search
            // moves to the next container.
            if (resultList.size() == 1)
            {
                LdapUtil.LdapDataSet result = resultList.get(0);
                VolatileExternalUser user = new VolatileExternalUser(result.sid, result.name, "ldap",
                        result.email);
                if (result.memberOf != null)
                {
                    user.setGroupIds(getObjectSids(result.memberOf));
                }
                return user;
            }
            else if (resultList.size() > 1)
            {
                LOGGER.error("List of LdapDataSets for user " + userId + " is bigger than 1.");
            }
        }
        return null;
    }

    /**
     * Finds one group by readable SID across the containers and returns it without member
     * information. There is no enabled test for groups.
     */
    @Override
    public VolatileExternalGroup getUserGroup(String groupId) throws NamingException, IOException
    {
        List<String> containers = getAllContainers();
        // The objectSid needs to be formatted correctly => see getSidAsHexByteString method
        String userIdAsBytes = getSidAsHexByteString(groupId);
        for (String container : containers)
        {
            List<LdapUtil.LdapDataSet> resultList = findIn(container, "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + ")("
                    + LDAP_ATTRIBUTE_AD_OBJECT_SID + "=" + userIdAsBytes + "))", 10);

            if (resultList.size() == 1)
            {
                LdapUtil.LdapDataSet result = resultList.get(0);
                VolatileExternalGroup group = new VolatileExternalGroup(result.sid, result.name, "ldap");
                return group;
            }
            else if (resultList.size() > 1)
            {
                LOGGER.error("List of LdapDataSets for user group " + groupId + " is bigger than 1.");
            }
        }
        return null;
    }

    /**
     * Builds one OR of memberOf terms covering the selected groups and every group nested beneath
     * them, then searches each container for enabled users that match any term. Users are matched
     * by direct memberOf on some group in that closure, which is how nesting is honoured without
     * the in-chain rule.
     */
    @Override
    public Set<VolatileExternalUser> getAllUsersInGroups(Set<String> usedExternalUserGroupIds) throws NamingException, IOException
    {
        Set<VolatileExternalUser> result = new HashSet<VolatileExternalUser>();

        List<String> containers = getAllContainers();
        StringBuilder memberOfFilter = new StringBuilder();
        boolean containsDomainUsersGroup = false;
        // A single Domain Users SID switches the whole search to the primary-group test. memberOf
        // terms for the other ids in the set are then not built.
        for (String objectSid : usedExternalUserGroupIds)
        {
            if (isDomainUsersGroup(objectSid))
            {
                containsDomainUsersGroup = true;
                break;
            }
        }
        if (containsDomainUsersGroup)
        {
            memberOfFilter.append(QUERY_PART_IS_DOMAIN_USER);
        }
        else
        {
            Set<String> descendantContainers = new HashSet<String>();
            // Translates the SIDs to DNs, because memberOf compares against DNs.
            List<String> usedGroupsQualifiedNames = getFqnOfGroups(usedExternalUserGroupIds);
            for (String qualifiedGroupName : usedGroupsQualifiedNames)
            {
                memberOfFilter.append("(memberOf=" + escapeFilterValue(qualifiedGroupName) + ")");
                // Adds every group nested at any depth below this one to descendantContainers.
                getGroupsInGroup(qualifiedGroupName, containers, descendantContainers);
            }
            // The directly selected groups already have their terms from the loop above, so
            // removing them keeps each DN once in the OR, even when nesting cycles lead back to
            // them.
            descendantContainers.removeAll(usedGroupsQualifiedNames);
            // now the groups that have to be looked up for users are the descendant containers
            memberOfFilter.append(getMemberOfFilter(descendantContainers));
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Searching for users with the following filter: " + memberOfFilter.toString());
        }

        for (String container : containers)
        {
            // The filter has the form (&(objectClass=user)(|<terms>)(<enabled test>)) and is run
            // uncapped in each container.
            List<LdapUtil.LdapDataSet> findIn = findIn(container, "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_USER + ")(|"
                    + memberOfFilter.toString() + ")" + QUERY_PART_USER_ENABLED + ")");
            for (LdapUtil.LdapDataSet user : findIn)
            {
                result.add(new VolatileExternalUser(user.sid, user.name, "ldap", user.email));
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Found: " + user.name);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first walk over groups whose memberOf names qualifiedGroupName, across all given
     * containers. foundGroups doubles as the visited set: a DN recurses only the first time add
     * returns true, so cycles such as A in B and B in A end. The starting group is added only if a
     * cycle leads back to it.
     */
    private void getGroupsInGroup(String qualifiedGroupName, List<String> searchContextContainerQualifiedNames, Set<String> foundGroups)
            throws NamingException, IOException
    {
        for (String container : searchContextContainerQualifiedNames)
        {
            String query = "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + ")(" + "memberOf" + "="
                    + escapeFilterValue(qualifiedGroupName) + ")" + ")";
            List<LdapUtil.LdapDataSet> findIn = findIn(container, query);
            for (LdapUtil.LdapDataSet result : findIn)
            {
                if (foundGroups.add(result.qualifiedName))
                {
                    getGroupsInGroup(result.qualifiedName, searchContextContainerQualifiedNames, foundGroups);
                }
            }
        }
    }

    /**
     * Resolves the user's SID to a DN, then asks each root's subtree for groups whose member chain
     * reaches that DN. The in-chain rule returns nested ancestors in one query per root, and
     * paging stops once MAX_PAGE_SIZE entries are read. The set merges duplicates when roots
     * overlap.
     */
    @Override
    public Set<String> getAllContainingGroupsSidsForUser(String externalUserId) throws NamingException, IOException {
        Set<String> result = new HashSet<>();

        // The DN is escaped because it is embedded as a filter value; the result reads
        // (&(objectClass=group)(member:<rule>:=<escaped DN>)).
        String ancestorGroupsFilter = "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + ")"
                + QUERY_PART_PREFIX_ANCESTORS_WITH_MEMBER_ATTRIBUTE
                + escapeFilterValue(String.valueOf(getDistinguishedNameForSid(externalUserId)))
                + QUERY_PART_SUFFIX_ANCESTORS_WITH_MEMBER_ATTRIBUTE + ")";

        LOGGER.debug(ancestorGroupsFilter);

        for (String container : root) {
            List<LdapUtil.LdapDataSet> finds = findIn(container, ancestorGroupsFilter, MAX_PAGE_SIZE, getSubtreeSearchControls());
            for (LdapUtil.LdapDataSet dataSet : finds) {
                result.add(dataSet.sid);
                LOGGER.debug(dataSet.qualifiedName);
            }
        }

        return result;
    }

    /**
     * Create the seach controls for the subtree search
     */
    private SearchControls getSubtreeSearchControls() {
        // Subtree scope reaches entries at any depth below the base, unlike the one-level scope of
        // the plain SearchControls the other overloads of findIn use.
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return searchControls;
    }

    /**
     * Concatenates one escaped memberOf equality term per DN with no enclosing operator; the
     * caller wraps the terms in (|...). An empty set yields an empty builder.
     */
    private StringBuilder getMemberOfFilter(Set<String> groupQualifiedNames)
    {
        StringBuilder memberOfFilter = new StringBuilder();
        for (String qualifiedGroupName : groupQualifiedNames)
        {
            memberOfFilter.append("(memberOf=" + escapeFilterValue(qualifiedGroupName) + ")");
        }
        return memberOfFilter;
    }

    /**
     * Examples: a SID of the form S-1-5-21-...-513 matches, while one ending in -5130 does not,
     * because the dash is part of the checked suffix.
     */
    private boolean isDomainUsersGroup(String objectSid)
    {
        // SeeMS Technet: You can identify the Domain Users group based on its RID, which is 513
        return objectSid.startsWith("S-1-5-21") && objectSid.endsWith("-513");
    }

    /**
     * One OR of objectSid terms, each converted to escaped bytes, asks a container for all listed
     * groups at once. DNs are collected container by container.
     */
    private List<String> getFqnOfGroups(Set<String> usedExternalUserGroupIds) throws NamingException, IOException
    {
        List<String> result = new ArrayList<String>();
        List<String> containers = getAllContainers();
        StringBuilder idFilter = new StringBuilder();
        for (String sid : usedExternalUserGroupIds)
        {
            idFilter.append("(objectSid=" + getSidAsHexByteString(sid) + ")");
        }

        // Retrieve qualified common names for objectSids from Configuration GroupIds
        for (String container : containers)
        {
            List<LdapUtil.LdapDataSet> findIn = findIn(container, "(&(" + "objectClass" + "=" + LDAP_OBJECT_CLASS_AD_GROUP + ")(|" + idFilter.toString() + "))");
            for (LdapUtil.LdapDataSet group : findIn)
            {
                result.add(group.qualifiedName);
            }
        }
        return result;
    }

    /**
     * Uncapped: paging continues until the server sends no cookie, in pages of MAX_PAGE_SIZE.
     */
    private List<LdapUtil.LdapDataSet> findIn(String container, String filter) throws NamingException, IOException
    {
        return findIn(container, filter, Integer.MAX_VALUE);
    }

    /**
     * A plain SearchControls searches only the direct children of container and returns all
     * attributes.
     */
    private List<LdapUtil.LdapDataSet> findIn(String container, String filter, int neededPagesSize) throws NamingException, IOException {
        return findIn(container, filter, neededPagesSize, new SearchControls());
    }

    /**
     * Runs one paged, name-sorted search on a fresh context. It keeps requesting pages while the
     * server supplies a cookie and fewer than neededPagesSize entries are collected. Each hit
     * becomes a data set of DN, SID, name, mail and memberOf.
     */
    private List<LdapUtil.LdapDataSet> findIn(String container, String filter, int neededPagesSize,
                                     SearchControls searchControls) throws NamingException, IOException
    {
        // The AD also has a search limit of maximum 1000 results => if needed pagesize is bigger than this AD limit,
        // fall back to AD Response limit

        LOGGER.trace("Searching for " + filter + " in " + container + " (pagesize=" + neededPagesSize + ")");

        List<LdapUtil.LdapDataSet> result = new ArrayList<LdapUtil.LdapDataSet>();
        LdapContext ctx = new InitialLdapContext(env, null);
        try
        {

        int pageSize;
        // Example: neededPagesSize 101 requests pages of 101, while Integer.MAX_VALUE requests
        // pages of 1000.
        if (neededPagesSize < MAX_PAGE_SIZE) {
            pageSize = neededPagesSize;
        } else {
            pageSize = MAX_PAGE_SIZE;
        }
        // stuff for paging
        byte[] cookie = null;
        int total = 0;

        // Both controls are marked critical. A server that cannot sort by name, or cannot page,
        // fails the search instead of ignoring the control.
        SortControl sortControl = new SortControl("name", true); // note that this is NOT the "sAMAccountName"
        ctx.setRequestControls(new Control[]
        { sortControl, new PagedResultsControl(pageSize, true) });

        int nrOfIterations = 0;
        // The total is checked only after a whole page is read, so the result can exceed
        // neededPagesSize: 2500 with pages of 1000 stops after the third page at 3000 entries.
        do
        {
            nrOfIterations++;
            // The relative domain name might contain forward slashes,
            // which need to be escaped in the search base.
            // -> use CompositeName Class to escape Slashes properly automatically
            container = new CompositeName().add(container).toString();
            NamingEnumeration<SearchResult> answer = ctx.search(container, filter, searchControls);
            try
            {
            while (answer.hasMore())
            {
                try
                {
                    // A PartialResultException raised while reading one entry is logged and
                    // skipped, and reading continues with the rest.
                    SearchResult sr = answer.next();
                    Attributes attributes = sr.getAttributes();
                    String sidString = calculateSid(attributes);
                    String eMail = calculateEmailAddress(attributes);
                    String name = calculateName(attributes);
                    String[] memberOf = calculateMemberOfList(attributes);
                    // The full DN is taken from the namespace rather than from the name relative
                    // to the search base.
                    String fullNameAkaDN = sr.getNameInNamespace();
                    result.add(new LdapUtil.LdapDataSet(fullNameAkaDN, sidString,
                            name, eMail, memberOf));
                    total++;
                } catch (PartialResultException e) {
                    LOGGER.debug("[Warning] exception..", e);
                    // ignore and continue with the remaining results
                }
            }

            }
            finally
            {
                answer.close();
            }

            /*
             * Examine the paged results control response
             */
            Control[] controls = ctx.getResponseControls();
            // The server sends the paging cookie in a PagedResultsResponseControl. getCookie
            // returns null when no more pages remain, which ends the loop.
            if (controls != null)
            {
                for (int k = 0; k < controls.length; k++)
                {
                    if (controls[k] instanceof PagedResultsResponseControl)
                    {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[k];
                        cookie = prrc.getCookie();
                    }
                }
            }

            // Re-activate paged results
            if (cookie != null)
            {
                // Request controls are replaced as a whole, so the sort control must be sent again
                // next to the page control that carries the cookie.
                ctx.setRequestControls(new Control[]
                { sortControl, new PagedResultsControl(pageSize, cookie, true) });
            }

        } while (cookie != null && total < neededPagesSize);

        LOGGER.trace("Found " + total + " results in '" + container + "' in " + nrOfIterations + " iterations");

        return result;
        }
        finally
        {
            ctx.close();
        }
    }


    /**
     * Reads the 'name' attribute of an entry, or null if it has none.
     */
    private String calculateName(Attributes attributes) throws NamingException {
        // Only the first value of the attribute is read, and it is cast to String.
        Attribute nameAttribute = attributes.get("name");
        String name = null;
        if (nameAttribute != null)
        {
            name = (String) nameAttribute.get();
        }
        return name;
    }

    private String calculateEmailAddress(Attributes attributes) throws NamingException
    {
        // Returns the first mail value, or null when the entry has none.
        Attribute eMailAttribute = attributes.get(LDAP_ATTRIBUTE_AD_MAIL);
        String eMail = null;
        if (eMailAttribute != null)
        {
            eMail = (String) eMailAttribute.get();
        }
        return eMail;
    }

    /**
     * Returns the SID in readable form, or null when the entry has no objectSid. Callers use that
     * null to drop entries.
     */
    private String calculateSid(Attributes attributes) throws NamingException
    {
        String sidString = null;
        Attribute sidAttribute = attributes.get(LDAP_ATTRIBUTE_AD_OBJECT_SID);
        if (sidAttribute != null)
        {
            byte[] sid = (byte[]) sidAttribute.get();
            sidString = getSidAsReadableString(sid);
        }
        return sidString;
    }

    private String[] calculateMemberOfList(Attributes attributes) throws NamingException
    {
        String[] memberOf = null;
        Attribute memberOfAttribute = attributes.get("memberOf");
        if (memberOfAttribute != null)
        {
            // Every value is copied in the order the attribute lists them. When the attribute is
            // absent the result is null, not an empty array, and callers test for that.
            memberOf = new String[memberOfAttribute.size()];
            for (int i = 0; i < memberOfAttribute.size(); i++)
            {
                memberOf[i] = (String) memberOfAttribute.get(i);
            }
        }
        return memberOf;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Each character is handled once, so inserted backslashes are never escaped again: "a*(b)"
        // becomes "a\2a\28b\29".
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Converts a binary objectSid into its readable form (S-R-A-S1-S2-...).
     */
    public static String getSidAsReadableString(byte[] sid) {
        // Add the 'S' prefix
        StringBuilder strSID = new StringBuilder();
        // Example trace: bytes 01 02 00 00 00 00 00 05 15 00 00 00 2c 01 00 00 give revision 1,
        // count 2, authority 5, then 21 and 300, so S-1-5-21-300.
        String rid = "";
        strSID.append("S");

        // bits 1-8: The first byte specifies the revision level of the SID. This byte will always contain 01.
        int version = sid[0];
        strSID.append("-" + Integer.toString(version));

        // bits 9-16: The second byte specifies the number of sub-authority entries in the Octet Stream field.
        int count = sid[1] & 0xFF;

        // bits 17-48: The third to eighth bytes represent the authority value. This is the binary representation of the authority value that is assigned during the account creation.

        for (int i = 2; i <= 7; i++) {
            // The six authority bytes are joined as hex and parsed as one big-endian number.
            rid = rid + byte2hex(sid[i]);
        }
        long authority = Long.parseLong(rid, 16);
        strSID.append("-" + Long.toString(authority));

        //  bits 49-56: The ninth byte represents the first sub-authority. This is a variable value that makes up the SID, and each sub-authority is 4 bytes long.

        for (int i = 0; i < count; i++) {
            // rid is reused, so it must be cleared before each sub-authority.
            rid = "";
            // j runs from 11 down to 8, offset by 4i, so each four-byte sub-authority is read last
            // byte first, that is little-endian: 2c 01 00 00 becomes 0000012c, which is 300.
            for (int j = 11; j > 7; j--) {
                rid = rid + byte2hex(sid[j + (i * 4)]);
            }
            // Parsing as long keeps values at or above 2^31 positive.
            strSID.append("-" + Long.parseLong(rid, 16));
        }

        return strSID.toString();
    }

    /**
     * Two-digit hex form of a byte.
     */
    private static String byte2hex(byte b) {

        // Masking stops sign extension: byte -1 gives "ff" rather than "ffffffff", and 5 gives
        // "5", which is padded to "05" below.
        String ret = Integer.toHexString(b & 0xFF);

        // make sure the enough 0's are prepended
        if (ret.length() < 2) {
            ret = "0" + ret;
        }

        return ret;
    }

    /**
     * converts a readable sid to an escaped hex byte string usable in search filters
     */
    public static String getSidAsHexByteString(String readableSid) {
        // Reverses getSidAsReadableString. Example: S-1-5-21-7-300 gives \01\03\00\00\00\00\00\05,
        // then \15\00\00\00, \07\00\00\00 and \2c\01\00\00. Input must start with "S-" and hold at
        // least revision and authority, or parsing throws.
        StringBuilder result = new StringBuilder();

        // Get rid of "S-" at the beginning and split by '-'
        String[] fragments = readableSid.substring(2).split("-");

        // Version number is the first byte in hex (always "01")
        result.append("\\" + byte2hex(Byte.parseByte(fragments[0])));

        // Sub-authority count is 2nd byte in hex
        result.append("\\" + byte2hex((byte) (fragments.length - 2)));

        // Next there's "identity authority" which is SID.Authority as 6 bytes, big-endian
        long authority = Long.parseLong(fragments[1]);
        // Authority bytes go out most significant first, six in all.
        result.append("\\" + byte2hex((byte) ((authority >> 40) & 0xFF)));
        result.append("\\" + byte2hex((byte) ((authority >> 32) & 0xFF)));
        result.append("\\" + byte2hex((byte) ((authority >> 24) & 0xFF)));
        result.append("\\" + byte2hex((byte) ((authority >> 16) & 0xFF)));
        result.append("\\" + byte2hex((byte) ((authority >> 8) & 0xFF)));
        result.append("\\" + byte2hex((byte) ((authority >> 0) & 0xFF)));

        // Now for each sub-authority, add them as 4 bytes little-endian
        for (int i = 2; i < fragments.length; i++) {
            // Parsed as long so unsigned 32-bit values fit; the bytes are then written least
            // significant first.
            long sub = Long.parseLong(fragments[i]);
            result.append("\\" + byte2hex((byte) ((sub >> 0) & 0xFF)));
            result.append("\\" + byte2hex((byte) ((sub >> 8) & 0xFF)));
            result.append("\\" + byte2hex((byte) ((sub >> 16) & 0xFF)));
            result.append("\\" + byte2hex((byte) ((sub >> 24) & 0xFF)));
        }

        // Every byte appears as backslash plus two hex digits, the filter escape form, so the
        // string matches objectSid byte for byte.
        return result.toString();
    }
}
