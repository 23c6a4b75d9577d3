/*
 * JAXB-bound root of the license configuration. It holds license types and license profiles, each
 * list inside its own wrapper element, plus a shared-pool flag. The getters are marked
 * XmlTransient, so binding goes through the fields.
 */
package com.zenretor.model.license.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "licenseConfiguration")
public class LicenseConfiguration {
	@XmlElementWrapper(name = "licenseTypes")
	@XmlElementRef
	private List<LicenseType> licenseTypes;
	@XmlElementWrapper(name = "licenseProfiles")
	@XmlElementRef
	private List<LicenseProfile> licenseProfiles;
	/**
	 * When the element is absent, the flag stays false.
	 */
	@XmlElement(name = "useSharedPool", defaultValue = "false")
	private boolean useSharedPool = false;
	
	@XmlTransient
	public List<LicenseType> getLicenseTypes() {
		return this.licenseTypes;
	}
	
	public void setLicenseTypes(List<LicenseType> types) {
		this.licenseTypes = types;
	}
	
	@XmlTransient
	public List<LicenseProfile> getLicenseProfiles() {
		return this.licenseProfiles;
	}

	public void setLicenseProfiles(List<LicenseProfile> profiles) {
		this.licenseProfiles = profiles;
	}
	
	public boolean useSharedPool() {
		return this.useSharedPool;
	}
	
	public void setUseSharedPool(boolean sharedPool) {
		this.useSharedPool = sharedPool;
	}
		
}
