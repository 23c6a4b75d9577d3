package com.zenvolor.util;

import java.util.regex.Pattern;

/**
 * Generation and validation of UUIDs<br>
 * <br>
 * Use the *static* method {@see UUID#generate()} to get a fast String representation for the new UUID.
 * <br>
 * Use {link UUID#getUUID} to get the class instance with every call 
 * (You have an fully encapsulated object which you are not allowed to mess with)
 * 
 * 
 */
public class UUID {
	public static final int UUID_LENGTH = 32;

    public static final String REGEX_UUID = "[a-fA-F0-9]{32}";
    public static final Pattern PATTERN_UUID = Pattern.compile(REGEX_UUID);

	/**
	 * Get a fresh UUID instance
	 * @return new UUID instance with unknown content
	 */
	public static UUID getUUID() {
		return new UUID();
	}

	/**
	 * Generate a fresh UUID string
	 * @return fresh UUID string
	 */
	public static String generate() {
		// 32 lowercase hex characters with the dashes removed, so it matches PATTERN_UUID.
		return java.util.UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * Test if the string is a UUID string of 32 hex chars
	 * @param idString
	 * @return
	 */
	public static boolean isUUID(String idString) {
	  // Checking the length first means the regex only runs on 32-character strings; upper-case
	  // hex is also accepted.
	  if (idString != null && idString.length() == UUID_LENGTH) {
	    return PATTERN_UUID.matcher(idString).matches();
	  }
	  return false;
	}

	/**
	 * Test and throw IllegalArgumentException if not UUID.
	 * @param idString
	 * @throws IllegalArgumentException if not UUID
	 */
	public static void assertUUID(String idString)
	    throws IllegalArgumentException {
	  if (!isUUID(idString)) {
      throw new IllegalArgumentException("Given id is not a valid UUID (32 hex chars): " + idString);
	  }
	}

	private String uuid;

	/**
	 * Creates a new UUID
	 */
	public UUID() {
		// Each instance stores its own random value, which toString returns.
		this.uuid = generate();
	}

	@Override
	public String toString() {
		return this.uuid;
	}
}
