package com.zenretor.ldap.validation;

import com.zenretor.util.Maps;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects log entries in memory in call order instead of writing them out; subclasses decide what
 * an error means for their result.
 */
public class LdapLogger {

	/**
	 * The key to put the source field into the context if this log message is specific to one field.
	 */
	protected static final String KEY_FIELD = "field";
	protected static final String KEY_STACK_TRACE = "stackTrace";

	/**
	 * The log which contains the debug infos, a stack trace and more.
	 */
	protected List<LdapLogEntry> logs = new LinkedList<>();

	/**
	 * Replaces the list, so entries logged before this call stay in the old list; later entries go
	 * into the one passed here.
	 */
	public LdapLogger logs(List<LdapLogEntry> logs) {
		this.logs = logs;
		return this;
	}

	/**
	 * @return the log, which contains the debug infos, a stack trace and more.
	 */
	public List<LdapLogEntry> getLogs() {
		return this.logs;
	}

	public void debug(String message) {
		logs.add(new LdapLogEntry(LdapLogEntry.DEBUG, message, null));
	}

	public void info(String message) {
		logs.add(new LdapLogEntry(LdapLogEntry.INFO, message, null));
	}

	public void warn(String message) {
		logs.add(new LdapLogEntry(LdapLogEntry.WARN, message, null));
	}

	public void error(String message) {
		logs.add(new LdapLogEntry(LdapLogEntry.ERROR, message, null));
	}

	public void error(String message, Throwable error) {
		// The stack trace goes into the context under stackTrace, so callers read it from the map
		// rather than from the message.
		logs.add(new LdapLogEntry(LdapLogEntry.ERROR, message, Maps.hashMap(KEY_STACK_TRACE, concatenateErrors(error))));
	}

	/**
	 * Renders the full stack trace of the error, including its causes, as a string.
	 */
	private String concatenateErrors(Throwable error) {
		StringWriter sw = new StringWriter();
		// Flushing does not matter here, because StringWriter holds all its text in memory and the
		// buffer is read after printing.
		PrintWriter pw = new PrintWriter(sw, true);
		// A null error throws a NullPointerException here before anything is added to the log.
		error.printStackTrace(pw);
		return sw.getBuffer().toString();
	}
}
