package com.zenretor.ldap.validation;

import com.zenretor.util.Maps;

/**
 * Encapsulates the result of an LDAP validation including all logs.
 * Any logged error marks the result as invalid.
 */
public class LdapValidationResult extends LdapLogger {

	/**
	 * Stays null until valid or invalid is called, and isValid treats null as invalid.
	 */
	protected Boolean valid;

	public LdapValidationResult valid(Boolean valid) {
		this.valid = valid;
		return this;
	}

	public boolean isValid() {
		return Boolean.TRUE.equals(valid);
	}

	public void invalid() {
		this.valid = false;
	}

	@Override
	public void error(String message) {
		invalid();
		super.error(message);
	}

	@Override
	public void error(String message, Throwable error) {
		invalid();
		super.error(message, error);
	}

	public void errorInField(String message, String field) {
		invalid();
		// Field errors go straight into the list instead of through error(), so the entry gets a
		// field context rather than a stack trace.
		this.logs.add(new LdapLogEntry(LdapLogEntry.ERROR, message, Maps.hashMap(KEY_FIELD, field)));
	}
}
