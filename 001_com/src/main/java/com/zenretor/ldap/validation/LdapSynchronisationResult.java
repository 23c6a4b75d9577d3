package com.zenretor.ldap.validation;

/**
 * Encapsulates the result of a full LDAP synchronisation e.g.
 * all debug logs, changes to users and groups.
 */
public class LdapSynchronisationResult extends LdapLogger {

	/**
	 * Global success of the full synchronisation.
	 */
	protected boolean success = true;

	/**
	 * Number of users added to the database.
	 */
	protected int addedUsers = 0;

	/**
	 * Number of users updated in the database.
	 */
	protected int updatedUsers = 0;

	/**
	 * Number of removed users from the database.
	 */
	protected int removedUsers = 0;

	/**
	 * Number of synchronised users without a license.
	 */
	protected int usersWithoutLicense = 0;

	/**
	 * Whether the groups (and group memberships) of users were synchronised from LDAP.
	 */
	protected boolean syncedGroups = false;

	/**
	 * Number of groups added to the database.
	 */
	protected int addedGroups = 0;

	/**
	 * Number of groups updated in the database.
	 */
	protected int updatedGroups = 0;

	/**
	 * Number of groups deleted from the database.
	 */
	protected int removedGroups = 0;

	/**
	 * Any error marks the whole synchronisation as failed; success never goes back to true, and
	 * warnings do not change it.
	 */
	@Override
	public void error(String message) {
		this.success = false;
		super.error(message);
	}

	@Override
	public void error(String message, Throwable error) {
		this.success = false;
		super.error(message, error);
	}

	/**
	 * These counters only count up and are never reset, so one result object should cover one
	 * synchronisation run.
	 */
	public void addedUser() {
		addedUsers++;
	}

	public void updatedUser() {
		updatedUsers++;
	}

	public void removedUser() {
		removedUsers++;
	}

	public void userWithoutLicense() {
		usersWithoutLicense++;
	}

	/**
	 * Calling this more than once has the same effect as calling it once.
	 */
	public void syncedGroups() {
		syncedGroups = true;
	}

	public void addedGroup() {
		addedGroups++;
	}

	public void updatedGroup() {
		updatedGroups++;
	}

	public void removedGroup() {
		removedGroups++;
	}

	public boolean isSuccess() {
		return success;
	}
}
