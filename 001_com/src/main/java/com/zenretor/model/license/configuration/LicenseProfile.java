/*
 * JAXB-bound license profile with an id, permission and default flags, and lists of generator and
 * license configs. AbstractLicenseConfig holds the shared type, packages, expiration and
 * activation settings. LicenseConfig adds a count and GeneratorConfig adds an autoAssign flag.
 * Each converts to a LicenseInfo, and expiration dates are bound as dd-MM-yyyy text through
 * DateAdapter.
 */
package com.zenretor.model.license.configuration;

import com.zenretor.model.license.LicenseInfo;
import com.zenretor.model.license.LicenseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@XmlRootElement(name = "licenseProfile")
public class LicenseProfile {

	@XmlElement(name = "id")
	private String id;
	
	/**
	 * A null or empty string gives a null date, and a null date gives null text. Parsing uses the
	 * fixed day-month-year pattern with no time part.
	 */
	private static class DateAdapter extends XmlAdapter<String, LocalDateTime> {

		@Override
		public LocalDateTime unmarshal(String v) throws Exception {
			if (v == null || v.isEmpty())
				return null;
			
			DateTimeFormatter dtf = DateTimeFormat.forPattern("dd-MM-yyyy");
			return dtf.parseLocalDateTime(v);
		}

		@Override
		public String marshal(LocalDateTime v) throws Exception {
			if (v == null)
				return null;
			return v.toString("dd-MM-yyyy");
		}
		
	}
	
	public static abstract class AbstractLicenseConfig {

		@XmlElement(name = "type")
		private String type;
		@XmlElementWrapper(name = "packages")
		@XmlElement(name = "package")
		private List<String> packages;
		
		public AbstractLicenseConfig() {
		}
		
		/**
		 * With no packages, the packages field stays null rather than an empty list. Arrays.asList
		 * gives a fixed-size list backed by the array.
		 */
		public AbstractLicenseConfig(String type, Long expirationPeriod, boolean assignOnActivation, String... packages) {
			this.type = type;
			this.expirationPeriod = expirationPeriod;
			if (packages.length != 0)
				this.packages = Arrays.asList(packages);
			this.assignOnActivation = assignOnActivation;
		}
		
		/**
		 * Delegates with a null period, so a date-based config never carries a period.
		 */
		public AbstractLicenseConfig(String type, LocalDateTime expirationDate, boolean assignOnActivation, String... packages) {
			this(type, (Long)null, assignOnActivation, packages);
			this.expirationDate = expirationDate;
		}
		
		@XmlElement(name = "expirationPeriod")
		private Long expirationPeriod;
		@XmlElement(name = "expirationDate")
		@XmlJavaTypeAdapter(DateAdapter.class)
		private LocalDateTime expirationDate;
		@XmlElement(name = "assignOnActivation", defaultValue = "false")
		private boolean assignOnActivation = false;
		@XmlTransient
		private ObjectId organizationId;
		
		public String getType() {
			return this.type;
		}
		
		public List<String> getPackages() {
			return this.packages;
		}
		
		public Long getExpirationPeriod() {
			return this.expirationPeriod;
		}
		
		/**
		 * This checks only the date, so a config with just a period reports false.
		 */
		public boolean expires() {
			return this.expirationDate != null;
		}
		
		public LocalDateTime getExpirationDate() {
			return this.expirationDate;
		}
		
		public boolean assignOnActivation() {
			return this.assignOnActivation;
		}
		
		public ObjectId getOrganizationId() {
			return this.organizationId;
		}
		
		public void setOrganizationId(ObjectId orgId) {
			this.organizationId = orgId;
		}
		
		/**
		 * An explicit date wins. Otherwise the period is converted by LicenseManager.periodToDate,
		 * and with neither set the expiration stays null.
		 */
		public LicenseInfo toLicenseInfo() {
			LocalDateTime exp = getExpirationDate();
			if (exp == null && getExpirationPeriod() != null){
				exp = LicenseManager.periodToDate(getExpirationPeriod());
			}
			return new LicenseInfo().type(getType()).packages(getPackages()).expirationDate(exp);
		}
	}
	
	@XmlRootElement(name = "license")
	public static class LicenseConfig extends AbstractLicenseConfig{
		@XmlElement(name = "number")
		private Long number;
		public LicenseConfig() {
			super();
		}
		
		public LicenseConfig(String type, Long number, Long expirationPeriod, boolean assignOnActivation, String... packages) {
			super(type, expirationPeriod, assignOnActivation, packages);
			this.number = number;
		}
		
		public LicenseConfig(String type, Long number, LocalDateTime expirationDate, boolean assignOnActivation, String... packages) {
			super(type, expirationDate, assignOnActivation, packages);
			this.number = number;
		}
		
		public Long getNumber() {
			return this.number;
		}
		
		@Override
		public LicenseInfo toLicenseInfo() {
			// The count is narrowed with intValue, so values beyond the int range wrap.
			return super.toLicenseInfo().number(number != null ? number.intValue() : null);
		}
	}
	
	@XmlRootElement(name = "generator")
	public static class GeneratorConfig extends AbstractLicenseConfig {
		public GeneratorConfig() {
			super();
		}
		
		public GeneratorConfig(String type, boolean autoAssign, boolean assignOnActivation, Long expirationPeriod, String... packages) {
			super(type, expirationPeriod, assignOnActivation, packages);
			this.autoAssign = autoAssign;
		}
		
		public GeneratorConfig(String type, boolean autoAssign, boolean assignOnActivation, LocalDateTime expirationDate, String... packages) {
			super(type, expirationDate, assignOnActivation, packages);
			this.autoAssign = autoAssign;
		}
		
		@XmlElement(name = "autoAssign", defaultValue = "false")
		private boolean autoAssign = false;
		
		public boolean autoAssign() {
			return this.autoAssign;
		}
		
		@Override
		public LicenseInfo toLicenseInfo() {
			// Marks the resulting info as coming from a generator.
			return super.toLicenseInfo().isGenerator(true);
		}
	}
	
	@XmlElement(name = "requiresPermission", defaultValue = "false")
	private boolean requiresPermission = false;
	
	@XmlElement(name = "default", defaultValue = "false")
	private boolean isDefault = false;
	
	@XmlElementWrapper(name = "generators")
	@XmlElementRef
	private List<GeneratorConfig> generators;
	
	@XmlElementWrapper(name = "licenses")
	@XmlElementRef
	private List<LicenseConfig> licenses;
	
	public LicenseProfile() {
	}
	
	public LicenseProfile(String id, boolean requiresPermission, boolean isDefault, List<LicenseConfig> licenses, List<GeneratorConfig> generators) {
		this.id = id;
		this.requiresPermission = requiresPermission;
		this.isDefault = isDefault;
		this.licenses = licenses;
		this.generators = generators;
	}
	
	public String getId() {
		return this.id;
	}
	
	public boolean requiresPermission() {
		return this.requiresPermission;
	}
	
	public boolean isDefault() {
		return this.isDefault;
	}
	
	public List<GeneratorConfig> getGenerators() {
		// A null list comes back as an immutable empty list, so callers can iterate it but not add
		// to it.
		return this.generators != null ? this.generators : Collections.<GeneratorConfig>emptyList();
	}
	
	public List<LicenseConfig> getLicenses() {
		return this.licenses != null ? this.licenses : Collections.<LicenseConfig>emptyList();
	}

}
