/*
 * Looks up country names by code in a properties resource loaded once, when the class is
 * initialized. Codes are upper-cased before lookup, so de and DE find the same key. If the
 * resource is missing or fails to load, the table stays empty and every lookup finds nothing.
 */
package com.zenretor.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationCountries {

    private static final Logger log = LoggerFactory.getLogger(RegistrationCountries.class);

    private static final String DUMMY_COUNTRY = "DE";

    private static final Properties REGISTRATION_COUNTRIES = new Properties();

    static {
        final InputStream is = Registrations.class.getClassLoader().getResourceAsStream("data/registration-countries.properties");

        if (is != null) {
            try {
                // Reading through an InputStreamReader decodes the file as UTF-8 instead of the
                // ISO-8859-1 that Properties.load uses for a raw InputStream.
                REGISTRATION_COUNTRIES.load(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
                is.close();
            } catch (IOException e) {
                log.error("Cannot load registrations countries.", e);
            }
        } else {
            log.error("Cannot load registration countries: file not found");
        }
    }

    /**
     * A null code is replaced by DUMMY_COUNTRY, and an unknown code returns null.
     */
    public static String getCountryName(String country) {
        if (country == null) {
            country = DUMMY_COUNTRY;
        }

        return ((String)REGISTRATION_COUNTRIES.get(country.toUpperCase()));
    }

    public static boolean isSupportedCountryCode(String country) {
        return country != null && REGISTRATION_COUNTRIES.containsKey(country.toUpperCase());
    }

    /**
     * Returns the upper-cased code when it is a known key, otherwise null.
     */
    public static String getCleanCountryCode(String country) {
        if (isSupportedCountryCode(country)) {
            return country.toUpperCase();
        } else {
            return null;
        }
    }
}
