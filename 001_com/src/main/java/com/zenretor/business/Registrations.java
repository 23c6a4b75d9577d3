/*
 * Sends a lead for each newly registered user to an external form endpoint, and fills in
 * organization names and keys before registration. The public createLead acts only in production
 * mode: it works out the language from the current request, the country name and a phone value,
 * then passes them to the private createLead. That method posts a URL-encoded UTF-8 form and only
 * logs I/O failures. checkOrganizationNameAndKey uses the organization store that brew injects, so
 * brew must run first.
 */
package com.zenretor.business;

import com.zenretor.Configuration;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Registrations implements Brewable {

  private static final Logger log = LoggerFactory.getLogger(Registrations.class);

  private static final String HUBSPOT_LEAD_FORM_URL = "https://forms.hubspot.com/uploads/form/v2/PORTAL_ID/FORM_ID";
  
  // keys of the forms
  private static final String KEY_SALUTATION = "salutation";
  private static final String KEY_FIRST_NAME = "firstname";
  private static final String KEY_LAST_NAME = "lastname";
  private static final String KEY_EMAIL = "email";
  private static final String KEY_PHONE = "phone";
  private static final String KEY_COMPANY = "company";
  private static final String KEY_LANGUAGE = "language";
  private static final String KEY_DEBUG = "sgnv_debug"; // marks CI registrations
  private static final String KEY_NEWSLETTER = "receive_newsletter";
  private static final String KEY_COUNTRY = "country_dropdown";
  private static final String KEY_REGISTRATION_DATE = "registrationdate";
  private static final String KEY_TENANT_ID = "tenandid";
  private static final String KEY_ACCOUNT_ID = "accountid";
  private static final String KEY_SYSTEM = "system";
  private static final String KEY_INDUSTRY = "industry";
  private static final String KEY_AGB = "agb";
  
  /**
   * Sent as the phone field when the user has none, so the public path always supplies a phone
   * value.
   */
  private static final String DUMMY_PHONE = "012345678";
  private static final String DEFAULT_SALUTATION = "Mr.";
  
  // values of the forms
  
  private static final String LANGUAGE_DUTCH = "Dutch";
  private static final String LANGUAGE_ENGLISH = "English";
  private static final String LANGUAGE_FRENCH = "French";
  private static final String LANGUAGE_GERMAN = "German";
  private static final String LANGUAGE_KOREAN = "Korean";
  private static final String LANGUAGE_JAPANESE = "Japanese";
  private static final String LANGUAGE_RUSSIAN = "Russian";
  private static final String LANGUAGE_SPANISH = "Spanish";
  
  /**
   * Set by brew and null before it; checkOrganizationNameAndKey fails if it reaches the
   * key-collision lookup while this is still null.
   */
  private OrganizationStore organizationStore;

  @Override
  public void brew(Brewery brewery) {
    organizationStore = brewery.get(OrganizationStore.class);
  }
  
  public void createLead(Organization org, User user, boolean wantsNewsletter, String industry,
    Configuration configuration) {
    // Outside production mode no lead is sent at all; CI mode only adds the debug marker to the
    // form.
    if (configuration.isModeProd()) {
      String system = configuration.getBaseUrl();
      // Reads the language code of the request being handled; missing or unsupported codes end up
      // as English.
      String lc = getLanguage(RequestContext.current().getRequestLanguageCode());
      String country = RegistrationCountries.getCountryName(user.country);
      String phone = getPhone(user.phone);
      createLead(system, org.name, user.firstName, user.lastName, user.emailAddressLower, phone, wantsNewsletter, lc, country, org.id, user.id, industry, configuration.isModeCi());
    }
  }

  /*
   * orgId and userId must not be null
   */
  private void createLead(String system, String orgName, String firstName, String lastName, String mail, String phone,
    boolean wantsNewsletter, String language, String country, ObjectId orgId, ObjectId userId, String industry, boolean debug) {
    final Request post = Request.Post(HUBSPOT_LEAD_FORM_URL);
    // Fixed fields are sent on every lead: the salutation is hard-coded and the terms flag is
    // always true. orgId.toString() and userId.toString() throw on null, which is why both ids
    // must be set.
    Form form = Form.form()
                    .add(KEY_LANGUAGE, language)
                    .add(KEY_SALUTATION, DEFAULT_SALUTATION)
                    .add(KEY_FIRST_NAME, firstName)
                    .add(KEY_LAST_NAME, lastName)
                    .add(KEY_EMAIL, mail)
                    .add(KEY_COMPANY, orgName)
                    .add(KEY_NEWSLETTER, wantsNewsletter ? "true" : "false")
                    .add(KEY_TENANT_ID, orgId.toString())
                    .add(KEY_ACCOUNT_ID, userId.toString())
                    .add(KEY_REGISTRATION_DATE, createRegistrationDateTimeString(LocalDateTime.now()))
                    .add(KEY_SYSTEM, system)
                    .add(KEY_AGB, "true");
    // Optional fields are added only when non-null, so the form leaves them out instead of sending
    // nulls; an empty string is still sent.
    if (phone!= null) {
      form.add(KEY_PHONE, phone);
    }
    if (country != null) {
      form.add(KEY_COUNTRY, country);
    }
    if (industry != null) {
      form.add(KEY_INDUSTRY, industry);
    }
    if (debug) {
      form.add(KEY_DEBUG, "true");
    }
    // I/O failures are logged with the user's email and swallowed, so registration carries on
    // without a lead; the response body is discarded unread.
    try {
      post.body(new UrlEncodedFormEntity(form.build(), StandardCharsets.UTF_8));
      post.execute().discardContent();
    } catch (IOException e) {
      log.error("Couldn't create lead in Hubspot for registered user: " + mail, e);
    }
  }
  
  
  /** German format: DD.MM.YYYY HH:MM */
  private String createRegistrationDateTimeString(LocalDateTime ldt) {
    if (ldt == null) {
      ldt = LocalDateTime.now();
    }
    Date date = ldt.toDate();
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    return sdf.format(date);
  }
  
  public String getPhone(String phone) {
    // Surrounding whitespace is trimmed; a blank phone becomes an empty string, not the dummy
    // number.
    return phone != null ? phone.trim() : DUMMY_PHONE;
  }
  
  public String getLanguage(String languageCode) {
    // Matching ignores case, so "DE" and "de" both give German; null and unknown codes such as
    // "it" fall through to English.
    if (languageCode != null) {
      switch (languageCode.toLowerCase()) {
      case "de":
        return LANGUAGE_GERMAN;
      case "es":
        return LANGUAGE_SPANISH;
      case "nl":
        return LANGUAGE_DUTCH;
      case "fr":
        return LANGUAGE_FRENCH;
      case "ko":
        return LANGUAGE_KOREAN;
      case "ja":
        return LANGUAGE_JAPANESE;
      case "ru":
        return LANGUAGE_RUSSIAN;
      case "en":
        return LANGUAGE_ENGLISH;
      default:
        break;
      }
    }
    return LANGUAGE_ENGLISH;
  }
  
  /**
   * Changes and returns the same organization. For example, with an empty name, a null key and
   * userFullName "Ann Lee", the name becomes "Ann Lee's Organization" and the key "Ann Lee", which
   * is later lowercased and stripped to "annlee".
   */
  public Organization checkOrganizationNameAndKey(Organization organization, String userFullName) {
    if (organization.name == null || "".equals(organization.name)) {
      if (organization.key != null) {
        organization.name = organization.key;
      } else {
        organization.name = userFullName + "'s Organization";
        organization.key = userFullName;
      }
    }
    // When only the name is set, the key comes from it, and a generated suffix is cut off: "Bob's
    // Organization" lowercases to "bob's organization" and is cut at index 3 to "bob".
    if (organization.key == null || "".equals(organization.key)) {
      organization.key = organization.name.toLowerCase();
      if (organization.key.contains("'s organization")) {
        organization.key = organization.key.substring(0, organization.key.indexOf("'s organization"));
      }
    }
    organization.key = organization.key.toLowerCase();
    // Removes every run of non-word characters, so "Acme Inc." becomes "acmeinc"; \W covers only
    // ASCII word characters, so "Müller" becomes "mller", and a name made only of punctuation
    // gives an empty key.
    organization.key = organization.key.replaceAll("[\\W]+", "");
    // An empty key, a key already in the store, or the reserved "admin" key is replaced by a fresh
    // ObjectId hex string, which is not checked against the store again.
    if (organization.key.isEmpty() || organizationStore.existsByKey(organization.key) || "admin".equals(organization.key)) {
      organization.key = new ObjectId().toString();
    }
    return organization;
  }
}
