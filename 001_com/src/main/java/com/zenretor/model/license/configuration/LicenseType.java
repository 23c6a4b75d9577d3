/*
 * JAXB-bound license type definition. It holds an id, a name, a category ("user" or "system"), a
 * priority and permission, invitation and expiration-warning flags. Instances sort by priority in
 * ascending order, with a missing priority treated as the default of 100.
 */
package com.zenretor.model.license.configuration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licenseType")
public class LicenseType implements Comparable<LicenseType> {
	public static final int DEFAUL_PRIORITY = 100;
	
	public interface Types {
		public static final String USER = "user";
		public static final String SYSTEM = "system";
	}
	
	@XmlElement(name = "id")
	private String id;
	@XmlElement(name = "name")
	private String name;
	@XmlElement(name = "type")
	private String type;
	@XmlElement(name = "priority", defaultValue = "100")
	private Integer priority = DEFAUL_PRIORITY;
	@XmlElement(name = "requiresPermission", defaultValue = "false")
	private boolean requiresPermission = false;
	@XmlElement(name = "invitationAllowed", defaultValue = "true")
	private boolean invitationAllowed = true;
	@XmlElement(name = "sendExpirationWarning", defaultValue = "false")
	private boolean sendExpirationWarning = false;
	
	
	public LicenseType(){
	}
	
	/**
	 * Null Booleans become false, so a null invitationAllowed gives false even though the field
	 * default is true. sendExpirationWarning always stays false with this constructor.
	 */
	public LicenseType(String id, String name, String type, Integer priority, Boolean requiresPermission, Boolean invitationAllowed) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.priority = priority;
		this.requiresPermission = Boolean.TRUE.equals(requiresPermission);
		this.invitationAllowed = Boolean.TRUE.equals(invitationAllowed);
	}

	public boolean isUserLicense() {
		return Types.USER.equals(this.type);
	}
	
	public boolean isSystemLicense() {
		return Types.SYSTEM.equals(this.type);
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getType() {
		return this.type;
	}
	
	public Integer getPriority() {
		return this.priority;
	}
	
	public boolean requiresPermission() {
		return this.requiresPermission;
	}
	
	public boolean invitationAllowed() {
		return this.invitationAllowed;
	}
	
	public boolean sendExpirationWarning() {
		return this.sendExpirationWarning;
	}
	
	/**
	 * A lower priority sorts first. For example, 50 against a null priority gives 50 - 100 = -50.
	 */
	@Override
	public int compareTo(LicenseType o) {
		final int prio1 = this.priority != null ? this.priority : DEFAUL_PRIORITY;
		final int prio2 = o.priority != null ? o.priority : DEFAUL_PRIORITY;
		return prio1-prio2;
	}
}
