/*
 * Models an account holder: identity, contact data, group and organization memberships,
 * permissions, preferences, licenses, password fields and system flags, held as public fields with
 * getters, setters and chainable methods. Permission checks go through hasPermission and
 * getPermissionsOfType, which ask each stored Permission whether it applies to a given
 * Organization. Feature checks need a FeatureCache installed with setFeatures first, otherwise
 * they throw. render adjusts a loaded user for a given viewer, applyPatches turns patch updates
 * into stored values including a BCrypt password hash, and removeSensitiveInfo masks the token and
 * plain password.
 */
package com.zenretor.model;

import com.zenretor.business.RegistrationCountries;
import com.zenretor.ldap.LdapUserInfo;
import com.zenretor.model.license.FeatureCache;
import com.zenretor.model.license.License;
import com.zenretor.model.permissions.Permission;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.Sensitive;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.impl.exceptions.ForbiddenException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.mindrot.jbcrypt.BCrypt;

public class User implements Sensitive, Patchable<User>, Identifiable {
	
	public ObjectId id;
	public String firstName;
	public String lastName;
	public String phone;
	public String emailAddress;
	/**
	 * Lower-cased copy of emailAddress; only the fluent emailAddress(...) keeps it in step, while
	 * setEmailAddress and setEmailAddressLower each change one field.
	 */
	public String emailAddressLower;
	public List<ObjectId> groupIds;
	public List<ObjectId> organizationIds;
	public Boolean admin;
	public List<Permission> permissions;
	public String token;
	public String color;
	public LdapUserInfo ldapInfo;
	public String country;
	public LocalDateTime created;
	/**
	 * Private and supplied from outside through setFeatures; hasFeature, checkFeature and
	 * getFeatureCache throw RuntimeException while it is null.
	 */
	private FeatureCache features;
	public List<Organization> organizations;
	public Boolean disabled;
	/**
	 * password holds a plain value and passwordHash a BCrypt hash; applyPatches derives the hash
	 * from the patch's password update, not from this field.
	 */
	public String password;
	public String passwordHash;
	public PasswordReset passwordReset;
  public List<License> licenses;
	/**
	 * Created lazily by setPreference and ensureDefaultPreferences; render sets it to null when
	 * another user is the actor.
	 */
	public Map<String,Object> preferences;
  public Boolean systemUser;
  public Boolean systemAdmin;

  private static final String COLOR_RED         = "#f36a4f";
  private static final String COLOR_ORANGE      = "#ee9529";
  private static final String COLOR_MUSTARD     = "#dfc62e";
  private static final String COLOR_YELLOW_GREEN   = "#a9cf36";
  private static final String COLOR_LIME_GREEN  = "#83cb76";
  private static final String COLOR_TURQUOISE   = "#72c6b2";
  private static final String COLOR_BLUE        = "#6aaff2";
  private static final String COLOR_VIOLET      = "#a581dd";
  private static final String COLOR_PINK        = "#d960b4";
  private static final String COLOR_SALMON      = "#e9607b";
  
  /**
   * Palette of the ten colour constants above, exposed as a public array.
   */
  public static final String[] COLORS = new String[] {
    COLOR_RED,
    COLOR_ORANGE,
    COLOR_MUSTARD,
    COLOR_YELLOW_GREEN,
    COLOR_LIME_GREEN,
    COLOR_TURQUOISE,
    COLOR_BLUE,
    COLOR_VIOLET,
    COLOR_PINK,
    COLOR_SALMON
  };
  
  public User id(ObjectId id) {
  	this.id = id;
  	return this;
  }
  
  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public User admin(Boolean admin) {
  	this.admin = admin;
  	return this;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public User color(String color) {
  	this.color = color;
  	return this;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public User country(String country) {
    this.country = country;
    return this;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public void setCreated(LocalDateTime created) {
    this.created = created;
  }

  public User created(LocalDateTime created) {
  	this.created = created;
  	return this;
  }

  public User disabled(Boolean disabled) {
    this.disabled = disabled;
    return this;
  }

  public Boolean getDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  public User firstName(String firstName) {
  	this.firstName = firstName;
  	return this;
  }
  
  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public User groupIds(List<ObjectId> groupIds) {
  	this.groupIds = groupIds;
  	return this;
  }
  
  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public User lastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public LdapUserInfo getLdapInfo() {
    return ldapInfo;
  }

  public void setLdapInfo(LdapUserInfo ldapInfo) {
    this.ldapInfo = ldapInfo;
  }

  public User ldapInfo(LdapUserInfo ldapInfo) {
    this.ldapInfo = ldapInfo;
    return this;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  /**
   * Unlike setEmailAddress, also refreshes emailAddressLower, e.g. "Mixed@Case" gives
   * "mixed@case"; null clears both fields.
   */
  public User emailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    if (emailAddress != null) {
      this.emailAddressLower = emailAddress.toLowerCase();
    } else {
      this.emailAddressLower = null;
    }
    return this;
  }
  
  public String getEmailAddressLower() {
    return emailAddressLower;
  }

  public void setEmailAddressLower(String emailAddressLower) {
    this.emailAddressLower = emailAddressLower;
  }

  /**
   * Stores a new ArrayList copy, so later changes to the caller's list don't show here; render, by
   * contrast, stores its list as given.
   */
  public User licenses(List<License> licenses) {
    if (licenses != null) {
      this.licenses = Lists.newArrayList(licenses);
    } else {
      this.licenses = null;
    }
    return this;
  }

  public User organizationIds(List<ObjectId> organizationIds) {
    this.organizationIds = organizationIds;
    return this;
  }
  
  /**
   * Adds one id, creating the list on first use and skipping an id already present, so adding X
   * twice leaves one X.
   */
  public User organizationId(ObjectId organizationId) {
    if (organizationIds==null) {
      organizationIds = new ArrayList<>();
    }
    if (!organizationIds.contains(organizationId)) {
      organizationIds.add(organizationId);
    }
    return this;
  }

  public User organizations(List<Organization> organizations) {
    this.organizations = organizations;
    return this;
  }

  public User password(String password) {
  	this.password = password;
  	return this;
  }
  
  public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public User passwordHash(String hashedPassword) {
  	this.passwordHash = hashedPassword;
  	return this;
  }

  public User passwordReset(PasswordReset passwordReset) {
    this.passwordReset = passwordReset;
    return this;
  }

  public User permissions(List<Permission> permissions) {
  	this.permissions = permissions;
  	return this;
  }
  
  /**
   * Arrays.asList gives a fixed-size list backed by the varargs array, so adding to permissions
   * afterwards throws UnsupportedOperationException.
   */
  public User permissions(Permission... permissions) {
    this.permissions = Arrays.asList(permissions);
    return this;
  }
  
  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public User phone(String phone) {
    this.phone = phone;
    return this;
  }

  /**
   * A null value removes the key; any other value goes through Preferences.cleanAndAdd rather than
   * a plain put.
   */
  public User setPreference(String key, Object value) {
    if (this.preferences==null) {
      this.preferences = new HashMap<>();
    }
    if (value==null) {
      this.preferences.remove(key);
    } else {
      Preferences.cleanAndAdd(this.preferences, key, value);
    }
    return this;
  }
  
  public User systemAdmin(Boolean systemAdmin) {
    this.systemAdmin = systemAdmin;
    return this;
  }

  public User systemUser(Boolean systemUser) {
    this.systemUser = systemUser;
    return this;
  }

  public User token(String token) {
  	this.token = token;
  	return this;
  }
  
  public void applyPatches(Patch patch) {
    patch.string(firstName, "firstName");
    patch.string(lastName, "lastName");
    patch.string(color, "color");
    patch.string(phone, "phone");
    // country is normalised through RegistrationCountries before patch.string is called, so the
    // cleaned code is the value handed to the patch.
    if (country != null) {
      country = RegistrationCountries.getCleanCountryCode(country);
    }
    patch.string(country, "country");
    // Only a password update that is not null or whitespace is hashed; BCrypt.gensalt gives a
    // fresh salt each call, so the same password yields a different hash on every change, and the
    // hash goes in under passwordHash through stringUnchecked.
    if (patch.containsUpdate("password") && StringUtil.isNotNullOrWhitespace((String) patch.getUpdateValue("password"))) {
      String passwordHash = BCrypt.hashpw((String) patch.getUpdateValue("password"), BCrypt.gensalt());
      patch.stringUnchecked(passwordHash, "passwordHash");
    }
  }
  
  /**
   * Order matters: a true systemAdmin returns before the membership check; otherwise membership is
   * required, and then any single stored permission that permits the required one for this
   * organization is enough. Null permissions gives false.
   */
  public boolean hasPermission(Permission requiredPermission, Organization organization) {
    if (Boolean.TRUE.equals(systemAdmin)) {
      return true; // System admins have permissions for everything
    }
    
    if (!requiredPermission.hasRequiredMembership(this, organization)) {
      return false;
    }

    if (permissions!=null) {
      for (Permission userPermission: permissions) {
        if (userPermission.permits(requiredPermission, organization)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Same membership and permits tests as hasPermission, but collects every match and has no
   * systemAdmin shortcut; it returns an empty list when membership fails or nothing matches.
   */
  public List<Permission> getPermissionsOfType(Permission requiredPermission, Organization organization) {
    List<Permission> perms = new ArrayList<>();
    if (!requiredPermission.hasRequiredMembership(this, organization)) {
      return perms;
    }
    if (permissions!=null) {
      for (Permission userPermission: permissions) {
        if (userPermission.permits(requiredPermission, organization)) {
          perms.add(userPermission);
        }
      }
    }
    return perms;
  }

  /**
   * Null counts as false, the same result the Boolean.TRUE.equals tests below give.
   */
  public boolean isSystemAdmin() {
    return systemAdmin!=null ? systemAdmin : false;
	}

  public boolean isSystemUser() {
    return Boolean.TRUE.equals(systemUser)  ;
  }

  public boolean isDisabled() {
    return Boolean.TRUE.equals(disabled);
  }

  /**
   * With neither name set, returns the bare email address; otherwise firstName "A" and lastName
   * "B" give "A B <a@b>".
   */
  public String getMailAddressText() {
    if (firstName==null && lastName==null) {
      return emailAddress; 
    }
    String toName = (firstName!=null ? firstName+" " : "") + (lastName!=null ? lastName : "");
    return toName+" <"+emailAddress+">";
  }

  public String getFullName() {
    if (firstName==null && lastName==null) {
      return emailAddress; 
    }
    return (firstName!=null ? firstName+" " : "") + (lastName!=null ? lastName : "");
  }

  /**
   * Needs setFeatures to have run first; the lookup itself is delegated to the FeatureCache.
   */
  public boolean hasFeature(String feature) {
    if (this.features == null) {
      throw new RuntimeException("The features for this user have not been resolved.");
    }
    return this.features.hasFeature(feature);
  }

  /**
   * Turns a missing feature into ForbiddenException; an unset cache still surfaces as the
   * RuntimeException from hasFeature.
   */
  public void checkFeature(String feature) {
    if (!hasFeature(feature)) {
      throw new ForbiddenException("The feature is not available.");
    }
  }

  public FeatureCache getFeatureCache() {
    if (this.features == null) {
      throw new RuntimeException("The features for this user have not been resolved.");
    }
    return this.features;
  }

  public void setFeatures(FeatureCache features) {
    this.features = features;
  }

  /**
   * Reads the "language" preference, cast to String, and parses it with LocaleUtils.toLocale, e.g.
   * "en_US"; no preferences or no such key gives I18nUtil.DEFAULT_LOCALE.
   */
  public Locale getPreferredLocale() {
    if (this.preferences != null) {
      String lang = (String) this.preferences.get("language");
      if (lang != null) {
        return LocaleUtils.toLocale(lang);
      }
    }
    return I18nUtil.DEFAULT_LOCALE;
  }

  /**
   * Sets admin to true when the organization lists this id as an admin but never sets it false,
   * and replaces licenses only with a non-null list. It drops preferences when the actor is a
   * different user, so preferences reach only their owner; a given actor needs a non-null id.
   */
  public void render(Organization organization, User actor, List<License> licenses) {
    if (organization != null && organization.hasAdmin(id)) {
      admin(true);
    }
    if (licenses!=null) {
      this.licenses = licenses;
    }
    if (actor != null && !actor.id.equals(id)) {
      // reset preferences for other users
      preferences = null;
    }
  }

  /** creates a stubbed copy of this user. */
  public User createStubbedCopy() {
    // Copies only id, names, email (which also fills emailAddressLower) and color; every other
    // field stays null.
    return new User()
      .id(id)
      .firstName(firstName)
      .lastName(lastName)
      .emailAddress(emailAddress)
      .color(color);
  }
  
  @Override
  public String toString() {
    return getFullName();
  }
  
  /**
   * A stored null never matches, so hasPref(k, null) always returns false.
   */
  public boolean hasPref(String key, Object value) {
    if (preferences==null) {
      return false;
    }
    Object preferenceValue = preferences.get(key);
    return preferenceValue!=null && preferenceValue.equals(value);
  }
  
  @Override
  public void removeSensitiveInfo() {
    // Only non-null values are masked, so an absent token or password stays null.
    if (token!=null) {
      token = "***";
    }
    if (password!=null) {
      password = "***";
    }
  }
  
  /**
   * Intersects a copy of groupIds with the other collection, e.g. {a,b} and {b,c} leave {b}, so
   * the result is true; either side null gives false.
   */
  public boolean isInAnyGroup(Collection<ObjectId> otherGroupIds) {
    if (this.groupIds==null || otherGroupIds==null) {
      return false;
    }
    Set<ObjectId> ids = new HashSet<>(this.groupIds);
    ids.retainAll(otherGroupIds);
    return !ids.isEmpty();
  }

  public boolean isInOrganization(ObjectId otherOrgId) {
    if (organizationIds==null || otherOrgId==null) {
      return false;
    }
    return organizationIds.contains(otherOrgId);
  }
  
  /**
   * Adds notifications and batchNotifications as true only when the key is missing, so a stored
   * false is kept.
   */
  public void ensureDefaultPreferences() {
    if (preferences==null) {
      preferences = new HashMap<>();
    }
    if (!preferences.containsKey("notifications")) {
      preferences.put("notifications", true);
    }
    if (!preferences.containsKey("batchNotifications")) {
      preferences.put("batchNotifications", true);
    }
  }
}
