/*
 * Lists the field label strings of the email, user, group, file and case types, one private static
 * method per type. Each string is a literal argument to I18nUtil.i18n.
 */
package com.zenretor.product.types;

import com.zenretor.util.I18nUtil;

/**
 * The return values of the i18n calls are discarded; only the literal strings passed in carry
 * meaning here.
 */
public class I18nTypeFieldInitialization {

  private final static void emailType() {
    I18nUtil.i18n("Bcc");
    I18nUtil.i18n("Body text");
    I18nUtil.i18n("Body HTML");
    I18nUtil.i18n("Cc");
    I18nUtil.i18n("From");
    I18nUtil.i18n("From name");
    I18nUtil.i18n("Reply To");
    I18nUtil.i18n("Send Date");
    I18nUtil.i18n("Subject");
    I18nUtil.i18n("To");
  }

  private final static void userType() {
    I18nUtil.i18n("Country");
    I18nUtil.i18n("First name");
    I18nUtil.i18n("Last name");
    I18nUtil.i18n("Email address");
    I18nUtil.i18n("Phone");
  }

  private final static void groupType() {
    I18nUtil.i18n("Name");
  }

  private final static void fileType() {
    I18nUtil.i18n("Content Type");
    I18nUtil.i18n("Created");
    I18nUtil.i18n("File name");
    I18nUtil.i18n("Owner Id");
    I18nUtil.i18n("Case Id");
    I18nUtil.i18n("User Id");
    I18nUtil.i18n("Size In Bytes");
  }

  private final static void caseType() {
    I18nUtil.i18n("ID");
    I18nUtil.i18n("Name");
    I18nUtil.i18n("Number");
    I18nUtil.i18n("Creator");
    I18nUtil.i18n("Start date");
    I18nUtil.i18n("End date");
    I18nUtil.i18n("Due date");
    I18nUtil.i18n("Link");
    I18nUtil.i18n("Comments");
  }

}
