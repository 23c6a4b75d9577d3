/*
 * Formats sender addresses whose display name is just the custom text, ignoring any stored
 * personal name.
 */
package com.zenretor.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;

public class CustomizableNotificationAddress extends CustomizableAddress {

	public CustomizableNotificationAddress(String address) throws AddressException {
		super(address);
	}

	public CustomizableNotificationAddress(String address, String personal) throws UnsupportedEncodingException {
		super(address, personal);
	}

	@Override
	protected String getSenderString(String custom) {
		// From toString(String) and toUnicodeString(String), custom is never null here.
		return custom;
	}
}
