/*
 * Declares a public class in the mail package with no members.
 */
package com.zenretor.mail;

public class MailTemplates {
}
