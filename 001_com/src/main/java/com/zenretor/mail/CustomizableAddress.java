package com.zenretor.mail;

import com.zenretor.util.MailUtil;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a adjusted version of {@link InternetAddress}.
 * It adds functionality to create a string representation of the address with a customized personal name.
 */
public class CustomizableAddress extends InternetAddress {

	private static final long serialVersionUID = -3515976840947248850L;

	private static Logger log = LoggerFactory.getLogger(CustomizableAddress.class);

	public CustomizableAddress(String address) throws AddressException {
		super(address);
	}

	public CustomizableAddress(String address, String personal) throws UnsupportedEncodingException {
		// Encodes the personal name as UTF-8, so non-ASCII names survive in mail headers.
		super(address, personal, "UTF-8");
	}

	/**
	 * @param custom text added to the personal name of the address.
	 */
	public String toString(String custom) {
		// With no custom text the address prints unchanged, so null is allowed.
		if (custom == null) {
			return toString();
		}

		String sender = getSenderString(custom);

		try {
			// Builds a new address so this object's personal name stays unchanged; a failure is
			// rethrown unchecked because callers only expect a string.
			return MailUtil.createInternetAddress(address, sender).toString();
		} catch (AddressException e) {
			throw new RuntimeException("Couldn't generate customized sender address with " + custom, e);
		}
	}

	/**
	 * @param custom text added to the personal name of the address.
	 */
	public String toUnicodeString(String custom) {
		if (custom == null) {
			return toUnicodeString();
		}

		String sender = getSenderString(custom);

		try {
			return MailUtil.createInternetAddress(address, sender).toUnicodeString();
		} catch (AddressException e) {
			throw new RuntimeException("Couldn't generate customized sender address with " + custom, e);
		}
	}

	/**
	 * @return the string with which the email can be sent. Override to force a special sender.
	 */
	protected String getSenderString(String custom) {
		// For example, personal "Alice" and custom "via Tasks" give "Alice (via Tasks)"; with no
		// personal name only "via Tasks" is used.
		String personal = getPersonal();
		String sender = null;
		if (personal != null) {
			sender = personal + " (" + custom + ")";
		} else {
			sender = custom;
		}
		return sender;
	}
}
