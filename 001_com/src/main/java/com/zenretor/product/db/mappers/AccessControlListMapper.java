/*
 * Converts an access control list to and from the stored access object, whose top-level keys are
 * the permission actions. On write, implicitView identities are first turned into view permissions
 * and then the permissions map is written. On read, the stored object is wrapped as the
 * permissions property, so the bean mapping fills the list.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

import java.util.Collections;
import java.util.List;

public class AccessControlListMapper extends BeanMapper<AccessControlList> {

  public AccessControlListMapper(TypeMapping beanMapping) {
    super(beanMapping);
  }

  @Override
  public void write(AccessControlList acl, JsonWriter jsonWriter) {
    // implicit view identities are written as plain view permissions
    List<AccessIdentity> implicitViewIdentities = acl.getIdentities("implicitView");
    if (implicitViewIdentities != null) {
      for (AccessIdentity accessIdentity : implicitViewIdentities) {
        // Clearing inheritedFrom stores the identity as a direct view grant. The list passed in is
        // changed in place, so it holds no implicitView identities after writing.
        accessIdentity.setInheritedFrom(null);
        acl.permission(accessIdentity, "view");
      }
      acl.setIdentities("implicitView", null);
    }
    // the access object holds the permissions themselves (access.<action>), as Query.access reads them
    jsonWriter.writeJson(acl.getPermissions() != null ? jsonWriter.toJson(acl.getPermissions()) : jsonWriter.newJsonObject());
  }

  @Override
  public AccessControlList read(Object json, JsonReader jsonReader) {
    // For example, a stored {view: [...]} is read as if it were {permissions: {view: [...]}}.
    return super.read(Collections.singletonMap("permissions", json), jsonReader);
  }
}
