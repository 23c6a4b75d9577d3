/*
 * Holds one log record: a severity type, a message and an optional context map, which LdapLogger
 * fills in.
 */
package com.zenretor.ldap.validation;

import java.util.Map;

/**
 * Represents an internal log entry.
 */
public class LdapLogEntry {

	public static final String DEBUG = "debug";
	public static final String INFO = "info";
	public static final String WARN = "warn";
	public static final String ERROR = "error";

	public static final String[] TYPES = new String[] {DEBUG, INFO, WARN, ERROR};

	public String type;
	public String message;
	/**
	 * Null for plain messages; LdapLogger puts a single stackTrace or field entry here.
	 */
	public Map<String, Object> context;

	public LdapLogEntry() {}

	public LdapLogEntry(String type, String message, Map<String, Object> context) {
		this.type = type;
		this.message = message;
		this.context = context;
	}
}
