/*
 * Loads the on-premise license and runtime settings from an XML document into a JAXB-bound object
 * and checks them. parse reads the stream into a DOM and requires Xml.validateSignature to accept
 * it. It then unmarshals through the private parseUnchecked(Document), which fills in default
 * authentication providers, and finally requires validate() to pass. parseUnchecked(InputStream)
 * does the same reading and unmarshalling without either check. Getters turn missing optional
 * elements into defaults. A static table of built-in system users, keyed by reference, supplies
 * values that updateWithDefaultValues lays over a SystemUserConfig before its password is resolved
 * from the Configuration.
 */
package com.zenretor;

import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.model.permissions.LicenseAssignmentPermission;
import com.zenretor.model.permissions.LicenseProfilePermission;
import com.zenretor.model.permissions.Permission;
import com.zenretor.model.service.zenvolor.ZenvolorAuthenticationProvider;
import com.zenretor.util.Xml;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Bound to the root element configuration, with each annotated field mapping one child element. A
 * field whose element is absent stays null, and the getters and validate() deal with that.
 */
@XmlRootElement(name ="configuration")
public class OnPremiseConfiguration {

    /**
     * Built-in system users keyed by the reference a configured systemUser gives. All three
     * entries share the same reference, name, mail, color and image values and differ only in
     * their permission lists. Their packages value is null, so update() never replaces a
     * configured package list from here.
     */
    private static final Map<String, SystemUserConfig> SYSTEM_USERS = new HashMap<>();

    static {
        // zenvolor system user
        SYSTEM_USERS.put(
                "zenvolor",
                new SystemUserConfig(
                        "zenvolor",
                        "Zenvolor System",
                        "system@workflow.example",
                        null,
                        "#ad0f5b",
                        "icons/zenvolor-80px-square.png",
                        createBasicPermissions()
                )
        );

        // zenvolor enterprise user
        List<Permission> enterprisePermissions = createBasicPermissions();
        // Each variant builds its own list from createBasicPermissions, so adding here never
        // changes the plain "zenvolor" entry's permissions.
        enterprisePermissions.add(new LicenseAssignmentPermission().licenseType("enterprise").priority(3));
        // updateWithDefaultValues looks up the map key, not the reference field inside the value.
        // This entry is therefore reached by a configured reference of zenvolorEnterprise even
        // though its own reference is zenvolor.
        SYSTEM_USERS.put(
                "zenvolorEnterprise",
                new SystemUserConfig(
                        "zenvolor",
                        "Zenvolor System",
                        "system@workflow.example",
                        null,
                        "#ad0f5b",
                        "icons/zenvolor-80px-square.png",
                        enterprisePermissions
                )
        );

        // zenvolor professional user
        List<Permission> professionalPermissions = createBasicPermissions();
        professionalPermissions.add(new LicenseAssignmentPermission().licenseType("professional").priority(4));
        SYSTEM_USERS.put(
                "zenvolorProfessional",
                new SystemUserConfig(
                        "zenvolor",
                        "Zenvolor System",
                        "system@workflow.example",
                        null,
                        "#ad0f5b",
                        "icons/zenvolor-80px-square.png",
                        professionalPermissions
                )
        );
    }

    private static final Logger log = LoggerFactory.getLogger(OnPremiseConfiguration.class);

    /**
     * CollapsedStringAdapter trims the mode text and collapses inner runs of whitespace, so
     * indentation around the value in the XML does not change it.
     */
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name ="mode")
    private String mode;

    @XmlElement(name ="name")
    private String name;

    /**
     * Boxed so that a missing element stays null; isDevelopment reads null as false.
     */
    @XmlElement(name ="development")
    private Boolean development;

    /**
     * Boxed so that a missing element stays null; isRegistrationEnabled reads null as true.
     */
    @XmlElement(name ="registrationEnabled")
    private Boolean registrationEnabled;

    /**
     * Read from provider children of an authenticationProviders wrapper. parseUnchecked(Document)
     * substitutes a default list when the wrapper is absent.
     */
    @XmlElementWrapper(name ="authenticationProviders")
    @XmlElement(name ="provider")
    private List<String> authenticationProviders;

    /**
     * Optional; when present, validate() requires it to be at least 1.
     */
    @XmlElement(name ="availableOrganizations")
    private Long availableOrganizations;

    @XmlElementWrapper(name ="licenses")
    @XmlElementRef
    private List<LicenseProfile.LicenseConfig> licenseConfigurations;

    @XmlElementWrapper(name ="generators")
    @XmlElementRef
    private List<LicenseProfile.GeneratorConfig> generatorConfigurations;

    /**
     * Entries use the systemUser element declared on SystemUserConfig and hold only what the XML
     * gives until updateWithDefaultValues completes them.
     */
    @XmlElementWrapper(name ="systemUsers")
    @XmlElementRef
    private List<SystemUserConfig> systemUserConfigurations;

    /**
     * Grants the two base license profiles plus assignment of the oem and trial license types at
     * priorities 5 and 9. The enterprise and professional entries append priorities 3 and 4 on top
     * of this list.
     */
    private static final List<Permission> createBasicPermissions() {
        final List<Permission> permissions = new LinkedList<>();

        permissions.add(new LicenseProfilePermission().profileId("oem-zenvolor"));
        permissions.add(new LicenseProfilePermission().profileId("trial-zenvolor"));

        permissions.add(new LicenseAssignmentPermission().licenseType("oem-zenvolor").priority(5));
        permissions.add(new LicenseAssignmentPermission().licenseType("trial-zenvolor").priority(9));

        return permissions;
    }

    /**
     * One system user, either unmarshalled from a systemUser element or built in the static table.
     * password, imagePath and permissions carry no element annotation. In this file, password is
     * assigned only by updatePassword, and imagePath and permissions only by the constructor or
     * update().
     */
    @XmlRootElement(name ="systemUser")
    public static class SystemUserConfig {

        /**
         * JAXB needs a no-argument constructor to create the object before filling its annotated
         * fields.
         */
        public SystemUserConfig() {
        }

        /**
         * Stores the given lists as they are, so each built-in entry holds the list built for it
         * in the static block.
         */
        public SystemUserConfig(String reference, String name, String mail, List<String> packages, String color, String imagePath, List<Permission> permissions) {
            this.reference = reference;
            this.name = name;
            this.mail = mail;
            this.packages = packages;
            this.color = color;
            this.imagePath = imagePath;
            this.permissions = permissions;
        }

        @XmlElement(name ="reference")
        private String reference;

        @XmlElement(name ="name")
        private String name;

        @XmlElement(name ="mail")
        private String mail;

        private String password;

        @XmlElementWrapper(name="packages")
        @XmlElement(name="package")
        private List<String> packages;

        @XmlElement(name ="color")
        private String color;

        private String imagePath;

        private List<Permission> permissions;

        public String getReference() {
            return reference;
        }

        public String getName() {
            return name;
        }

        public String getMail() {
            return mail;
        }

        /**
         * Returns the empty string when no password was resolved, so this getter never returns
         * null.
         */
        public String getPassword() {
            return password != null ? password : "";
        }

        public String getColor() {
            return color;
        }

        public String getImagePath() {
            return imagePath;
        }

        public List<String> getPackages() {
            return packages;
        }

        public List<Permission> getPermissions() {
            return permissions;
        }

        /**
         * Copies every non-null field of other onto this object and leaves reference and password
         * untouched. Lists are taken by reference, so a user merged from SYSTEM_USERS shares that
         * entry's permission list. For example, a configured user with a name and a package list
         * keeps its packages, because the built-in packages is null. Its name, however, is
         * replaced by the built-in name.
         */
        public void update(SystemUserConfig other) {
            if (other.name != null) {
                name = other.name;
            }
            if (other.mail != null) {
                mail = other.mail;
            }
            if (other.packages != null) {
                packages = other.packages;
            }
            if (other.color != null) {
                color = other.color;
            }
            if (other.imagePath != null) {
                imagePath = other.imagePath;
            }
            if (other.permissions != null) {
                permissions = other.permissions;
            }
        }
    }

    public Long getAvailableOrganizations() {
        return availableOrganizations;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing development element counts as false.
     */
    public boolean isDevelopment() {
        return development == null ? false : development;
    }

    /**
     * A missing registrationEnabled element counts as true, so registration stays on unless it is
     * explicitly disabled.
     */
    public boolean isRegistrationEnabled() {
        return registrationEnabled != null ? registrationEnabled : true;
    }

    public List<String> getAuthenticationProviders() {
        return authenticationProviders;
    }

    public List<LicenseProfile.LicenseConfig> getLicenseConfigurations() {
        return licenseConfigurations;
    }

    public List<LicenseProfile.GeneratorConfig> getGeneratorConfigurations() {
        return generatorConfigurations;
    }

    /**
     * Maps each license type to its number. If a type appears twice, the later entry overwrites
     * the earlier one, a case validate() rejects. The result is an empty map when there is no
     * licenses element.
     */
    public Map<String, Long> getLicenseTypeNumberMapping() {
        final Map<String, Long> mapping = new HashMap<>();
        if (licenseConfigurations != null) {
            for (LicenseProfile.LicenseConfig conf : licenseConfigurations) {
                mapping.put(conf.getType(), conf.getNumber());
            }
        }

        return mapping;
    }

    /**
     * Linear search that returns the first entry whose type equals the argument. It returns null
     * for a null type, an absent licenses list, or no match.
     */
    public LicenseProfile.LicenseConfig getLicenseConfigurationByType(final String type) {
        if (type != null && licenseConfigurations != null) {
            for (LicenseProfile.LicenseConfig conf : licenseConfigurations) {
                if (type.equals(conf.getType())) {
                    return conf;
                }
            }
        }

        return null;
    }

    public List<SystemUserConfig> getSystemUserConfigurations() {
        return systemUserConfigurations;
    }

    /**
     * Skips both the signature check and validate(), so the result holds whatever values the XML
     * gives; parse is the checked counterpart.
     */
    public static OnPremiseConfiguration parseUnchecked(final InputStream is) throws
            JAXBException,
            IOException,
            SAXException,
            ParserConfigurationException {

        final Document doc = Xml.parseDocumentFromStream(is);
        return parseUnchecked(doc);
    }

    /**
     * The signature is checked on the parsed DOM before unmarshalling, and validate() runs on the
     * unmarshalled object. Both failures throw a RuntimeException with the same message, so only
     * validate()'s log entry tells them apart.
     */
    public static OnPremiseConfiguration parse(final InputStream is) throws Exception {
        final Document doc = Xml.parseDocumentFromStream(is);

        if (!Xml.validateSignature(doc)) {
            throw new RuntimeException(String.format("Cannot start %s. License is invalid.", "Zenvolor Workflow"));
        }

        final OnPremiseConfiguration config = parseUnchecked(doc);

        if (!config.validate()) {
            throw new RuntimeException(String.format("Cannot start %s. License is invalid.", "Zenvolor Workflow"));
        }

        return config;
    }

    private static OnPremiseConfiguration parseUnchecked(final Document doc) throws JAXBException {
        // A new JAXBContext is built on every call.
        final JAXBContext context = JAXBContext.newInstance(OnPremiseConfiguration.class);
        final Unmarshaller unmarshaller = context.createUnmarshaller();

        OnPremiseConfiguration onPremiseConfiguration = (OnPremiseConfiguration) unmarshaller.unmarshal(doc);
        // With no authenticationProviders element, the default is password plus zenvolor. An empty
        // wrapper element may yield an empty list, which is kept as it is.
        if (onPremiseConfiguration.getAuthenticationProviders() == null) {
            onPremiseConfiguration.authenticationProviders = Lists.newArrayList("password","zenvolor");
        }

        return onPremiseConfiguration;
    }

    /**
     * Checks run in order and stop at the first problem, which is logged before false is returned.
     * mode must be present. availableOrganizations, if set, must be at least 1. Within licenses
     * and within generators, each type must be non-null and unique, and no expiration period may
     * be set. Licenses also need a number of at least 1. For example, two license entries of type
     * trial with numbers 5 and 10 fail on the second entry as a duplicate, before its number is
     * checked.
     */
    public boolean validate() {
        if (mode == null) {
            log.error("Zenvolor Workflow mode is not defined.");
            return false;
        }

        if (availableOrganizations != null && availableOrganizations < 1) {
            log.error("The number of defined available organizations is less than one.");
            return false;
        }

        if (licenseConfigurations != null) {
            // Types are tracked in a separate set for licenses and for generators, so the same
            // type name may appear once in each.
            final Set<String> types = new HashSet<>();
            for (LicenseProfile.LicenseConfig conf : licenseConfigurations) {
                if (conf.getType() == null) {
                    log.error("Unknown license type: " + conf.getType());
                    return false;
                }

                if (types.contains(conf.getType())) {
                    log.error("Duplicate declaration of license type: " + conf.getType());
                    return false;
                }

                types.add(conf.getType());

                if (conf.getNumber() == null || conf.getNumber() < 1) {
                    log.error("Invalid number of licenses " + conf.getNumber() + " for type " + conf.getType());
                    return false;
                }

                if (conf.getExpirationPeriod() != null) {
                    log.error("Expiration period is not supported.");
                    return false;
                }
            }
        }

        if (generatorConfigurations != null) {
            final Set<String> types = new HashSet<>();
            for (LicenseProfile.GeneratorConfig conf : generatorConfigurations) {
                if (conf.getType() == null) {
                    log.error("Unknown generator type: " + conf.getType());
                    return false;
                }

                if (types.contains(conf.getType())) {
                    log.error("Duplicate declaration of generator type: " + conf.getType());
                    return false;
                }

                types.add(conf.getType());

                if (conf.getExpirationPeriod() != null) {
                    log.error("Expiration period is not supported.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mutates and returns the same object. A reference that is a key in SYSTEM_USERS gets that
     * entry's non-null values laid over its own through update(), while a null or unknown
     * reference keeps its configured values. The password is resolved afterwards in every case.
     */
    public static SystemUserConfig updateWithDefaultValues(final SystemUserConfig userConfig, final Configuration config) {
        if (userConfig.reference != null && SYSTEM_USERS.containsKey(userConfig.reference)) {
            userConfig.update(SYSTEM_USERS.get(userConfig.reference));
        }

        updatePassword(userConfig, config);
        return userConfig;
    }

    /**
     * Resolution order is the per-reference key "zenretor.systemuser.<reference>.password", then,
     * for built-in references only, the Zenvolor client secret. The result may be null, which
     * getPassword() turns into the empty string. A null reference leaves the password untouched.
     */
    private static void updatePassword(final SystemUserConfig userConfig, final Configuration config) {
        if (userConfig.reference != null) {
            String pwd = config.getString("zenretor.systemuser." + userConfig.reference + ".password", null);

            if (pwd == null && SYSTEM_USERS.containsKey(userConfig.reference)) {
                pwd = config.getString(ZenvolorAuthenticationProvider.class, "clientSecret", null, false);
            }

            userConfig.password = pwd;
        }
    }
}
