package com.zenvolor.util.ldap.accessor;

import com.zenvolor.util.ldap.model.VolatileExternalEntitiesResult;
import com.zenvolor.util.ldap.model.VolatileExternalEntity;
import com.zenvolor.util.ldap.model.VolatileExternalGroup;
import com.zenvolor.util.ldap.model.VolatileExternalUser;

import java.io.IOException;
import java.util.Set;

import javax.naming.NamingException;

/**
 * Reads users and groups from an external directory. Ids are the readable objectSids.
 */
public interface ILdapAccessor {

  /**
   * One page of the groups and users whose name contains the filter, sorted by name.
   */
  VolatileExternalEntitiesResult getAvailableExternalEntities(int offset, int pageSize, String nameFilter)
      throws NamingException, IOException;

  /**
   * The user or, if there is none, the group with the id; null if neither exists.
   */
  VolatileExternalEntity getEntity(String id) throws NamingException, IOException;

  VolatileExternalUser getUser(String userId) throws NamingException, IOException;

  VolatileExternalUser getUserByLoginName(String loginName) throws NamingException, IOException;

  VolatileExternalGroup getUserGroup(String groupId) throws NamingException, IOException;

  /**
   * The users in the groups, including those in nested groups.
   */
  Set<VolatileExternalUser> getAllUsersInGroups(Set<String> groupIds) throws NamingException, IOException;

  /**
   * The ids of all groups that contain the user, directly or through nested groups.
   */
  Set<String> getAllContainingGroupsSidsForUser(String userId) throws NamingException, IOException;
}
