/*
 * Gives a license document to every member, invitee and system user of each organization. Its type
 * and packages come from the organization's feature list. Afterwards it marks paid organizations
 * and resets the system user's permissions. execute walks the organizations one by one, reads
 * their string features and computes the type and packages once per organization. For each person
 * it calls hasLicense before createLicense, so a person who already holds any license in that
 * organization is skipped. System users get their own type and package list, and
 * updateSystemUserPermissions runs once after the organization loop has finished.
 */
package com.zenretor.db.migrations;

import com.zenretor.db.migration.DefaultMigration;
import com.zenretor.db.migration.MigrationDescriptor;
import com.zenretor.util.BasicQueryUtil;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@MigrationDescriptor(version=11)
public class Migration_011 extends DefaultMigration {

  /**
   * Only these license types are written back to the organization's lt field; for a freemium
   * organization lt is left as it was.
   */
  public static final List<String> PAID_LICENSES = ImmutableList.of("premium", "oem");

  @Override
  public void execute(DB db) throws Exception {
    DBCollection orgs = db.getCollection("organizations");
    DBCollection licenses = db.getCollection("licenses");
    
    DBCursor cursor = orgs.find();
    while (cursor.hasNext()) {
      DBObject org = cursor.next();
      
      List<String> features = new ArrayList<>();
      // When hasListField rejects f, features stays empty, which yields type freemium and no
      // packages; non-string entries inside f are ignored.
      if (BasicQueryUtil.hasListField(org, "f")) {
        BasicDBList fList = (BasicDBList)org.get("f");
        for (Object entry : fList) {
          if (entry instanceof String) {
            features.add((String)entry);
          }
        }
      }
      
      boolean addedLicense = false;
      // Type and packages are computed once per organization and shared by all its members and
      // invitees.
      String type = getLicenseType(features);
      List<String> packages = getPackages(features);
      
      ObjectId orgId = (ObjectId) org.get("_id");
      
      // add licences to members
      if (BasicQueryUtil.hasListField(org, "m")) {
        BasicDBList members = (BasicDBList) org.get("m");
        
        for (Object m : members) {
          // Only ObjectId entries are licensed, and the check matches any license of this user in
          // this organization, whatever its type.
          if (m instanceof ObjectId && !hasLicense(licenses, orgId, (ObjectId)m, null)) {
            createLicense(licenses, orgId, (ObjectId)m, null, type, packages);
            addedLicense = true;
          }
        }        
      }
      
      // add licences to invitations
      if (BasicQueryUtil.hasListField(org, "i")) {
        BasicDBList invitations = (BasicDBList) org.get("i");
        
        for (Object i : invitations) {
          // The invitation string is lower-cased both in the hasLicense lookup and when
          // createLicense stores it, so the two always compare the same form.
          if (i instanceof String && !hasLicense(licenses, orgId, null, (String)i)) {
            createLicense(licenses, orgId, null, (String)i, type, packages);
            addedLicense = true;
          }
        }
      }
      
      // add licences to systemusers
      if (BasicQueryUtil.hasListField(org, "su")) {
        BasicDBList systemUsers = (BasicDBList) org.get("su");
        // System users share hasLicense with members, so a system user who is already licensed as
        // a member of this organization gets no system license.
        List<String> systemPackages = getSystemPackages(features);
        for (Object su : systemUsers) {
          if (su instanceof ObjectId && !hasLicense(licenses, orgId, (ObjectId)su, null)) {
            createLicense(licenses, orgId, (ObjectId)su, null, "system", systemPackages);
            addedLicense = true;
          }
        }
      }
      
      // Requiring addedLicense keeps a rerun from saving organizations whose people were all
      // licensed already.
      if (addedLicense && PAID_LICENSES.contains(type)) {
        // update license type field
        org.put("lt", type);
        save(orgs, (BasicDBObject)org);
      }
    }
    updateSystemUserPermissions(db);
  }
  
  /**
   * Builds an and-query on oz plus u when userId is given, else on oz plus i when invitee is
   * given; with both null only oz is matched, so every license of the organization counts.
   */
  private boolean hasLicense(DBCollection licenses, ObjectId orgId, ObjectId userId, String invitee) {
    List<DBObject> criterias = new ArrayList<>();
    criterias.add(BasicQueryUtil.q("oz", orgId));
    if (userId != null) {
      criterias.add(BasicQueryUtil.q("u", userId));
    } else if (invitee != null) {
      // invitees are stored in lower case
      criterias.add(BasicQueryUtil.q("i", invitee.toLowerCase()));
    }
    return licenses.count(BasicQueryUtil.and(criterias.toArray(new DBObject[] {}))) > 0;
  }
  
  /**
   * At most one of userId and invitee is stored, with userId taking priority; each call makes a
   * fresh ObjectId, so calling it twice for one person creates two documents.
   */
  private void createLicense(DBCollection licenses, ObjectId orgId, ObjectId userId, String invitee, String type, List<String> packages) {
    BasicDBObject l = new BasicDBObject();
    l.put("_id", new ObjectId());
    l.put("oz", orgId);
    if (userId != null) {
      l.put("u", userId);
    } else if (invitee != null) {
      l.put("i", invitee.toLowerCase());
    }
    // The creation time is the JVM's local clock, converted to a Date through the default time
    // zone.
    l.put("c", LocalDateTime.now().toDate());
    l.put("t", type);
    // An empty package list leaves pkgs out entirely rather than storing an empty array, which is
    // the case for freemium organizations without the redirect feature.
    if (!packages.isEmpty()) {
      l.put("pkgs", packages);
    }
    save(licenses, l);
  }
  
  /**
   * The redirect feature only changes the type alongside the approval service group: both give
   * oem, the group alone gives premium, and the redirect alone or neither gives freemium.
   */
  private String getLicenseType(List<String> features) {
    if (features.contains("serviceGroup:zenvolorApproval")) {
      if (features.contains("zenvolorApprovalRedirect")) {
        return "oem";
      } else {
        return "premium";
      }
    }
    return "freemium";
  }
  
  /**
   * Each feature adds its package independently, so the redirect feature alone gives a freemium
   * type with one package, and both features give two packages in fixed order.
   */
  private List<String> getPackages(List<String> features) {
    List<String> packages = new ArrayList<>();
    if (features.contains("serviceGroup:zenvolorApproval")) {
      packages.add("zenvolor");
    }
    if (features.contains("zenvolorApprovalRedirect")) {
      packages.add("signaviooem");
    }
    return packages;
  }
  
  /**
   * Unlike getPackages, this always adds the integration worker package and ignores the redirect
   * feature, so the list is never empty and system licenses always carry pkgs.
   */
  private List<String> getSystemPackages(List<String> features) {
    List<String> packages = new ArrayList<>();
    if (features.contains("serviceGroup:zenvolorApproval")) {
      packages.add("zenvolor");
    }
    packages.add("integrationworker");
    return packages;
  }
  
  /**
   * Replaces the user's whole pm list rather than appending, so earlier permissions of that user
   * are dropped; when no user matches, nothing is written.
   */
  private void updateSystemUserPermissions(DB db) {
    DBCollection users = db.getCollection("users");
    DBObject su = users.findOne(BasicQueryUtil.q("ml", "system@company.example"));
    // only update if su exists
    if (su != null) {
      BasicDBList perms = new BasicDBList();
      perms.add(createOwnPackagePermission());
      perms.add(createLicensePermission("oem", "zenvolor", "signaviooem"));
      su.put("pm", perms);
      save(users, su);
    }
  }

  /**
   * Lists the same two packages that getSystemPackages returns for an organization with the
   * approval service group.
   */
  private DBObject createOwnPackagePermission() {
    DBObject perm = BasicQueryUtil.q("className", "com.zenretor.model.permissions.OwnPackagePermission");
    BasicDBList packages = new BasicDBList();
    packages.add("zenvolor");
    packages.add("integrationworker");
    perm.put("pkgs", packages);
    return perm;
  }
  
  /**
   * The packages are copied in the order given, e.g. ("oem", "zenvolor", "signaviooem") gives lt
   * "oem" and pkgs ["zenvolor", "signaviooem"].
   */
  private DBObject createLicensePermission(String type, String ... packages) {
    DBObject perm = BasicQueryUtil.q("className", "com.zenretor.model.permissions.LicenseCreationPermission");
    perm.put("lt", type);
    BasicDBList pkgs = new BasicDBList();
    for (String pkg : packages) {
      pkgs.add(pkg);
    }
    perm.put("pkgs", pkgs);
    return perm;
  }
  
}
