/*
 * Lists the data domain kinds, pairing each with the exchange class that implements it and the
 * type string used in JSON. toString returns that string, so printing or concatenating
 * EXTERNAL_ENUM gives "external_enumeration", while name() still gives the constant name. Several
 * constants share a class: DATE, TIME and DATETIME all use BdmDateExchange, and NONE and SIMPLE
 * both use BdmNotSpecifiedExchange.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.zenvolor.util.exchange.decisionmodel.complex.BdmComplexExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalDefaultExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalEnumerationExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalHierarchyExchange;

/** We need an overview about the individual Data Domain types (because those can be categorized)
 *  Each Data Domain type is related to a specific concrete class (implementing) that can be used w/ Jackson**/
public enum BdmDataType {
	
	BOOLEAN (BdmBooleanExchange.class, BdmDataTypeConstants.BOOLEAN_TYPE_STRING),
	COMPLEX (BdmComplexExchange.class, BdmDataTypeConstants.COMPLEX_TYPE_STRING),
	ENUM (BdmEnumerationExchange.class, BdmDataTypeConstants.ENUM_TYPE_STRING),
	EXTERNAL_ENUM (BdmExternalEnumerationExchange.class, BdmDataTypeConstants.EXTERNAL_ENUM_TYPE_STRING),
	NONE (BdmNotSpecifiedExchange.class, BdmDataTypeConstants.NONE_TYPE_STRING),
	NUMBER (BdmNumberExchange.class, BdmDataTypeConstants.NUMBER_TYPE_STRING),
	STRING (BdmStringExchange.class, BdmDataTypeConstants.STRING_TYPE_STRING),
	HIERARCHY (BdmHierarchyExchange.class, BdmDataTypeConstants.HIERARCHY_TYPE_STRING),
	EXTERNAL_HIERARCHY (BdmExternalHierarchyExchange.class, BdmDataTypeConstants.EXTERNAL_HIERARCHY_TYPE_STRING),
	/**
	 * SIMPLE has a type string but no matching entry in the JsonSubTypes list of
	 * BdmDataDomainExchange.
	 */
	SIMPLE (BdmNotSpecifiedExchange.class,  BdmDataTypeConstants.SIMPLE_TYPE_STRING),
	DATE (BdmDateExchange.class,  BdmDataTypeConstants.DATE_TYPE_STRING),
	TIME (BdmDateExchange.class,  BdmDataTypeConstants.TIME_TYPE_STRING),
	DATETIME (BdmDateExchange.class,  BdmDataTypeConstants.DATETIME_TYPE_STRING),
	EXTERNAL (BdmExternalDefaultExchange.class,  BdmDataTypeConstants.EXTERNAL_TYPE_STRING);
	

	private String typeString;
	private Class<? extends BdmDataDomainExchange> implementingClass;

	BdmDataType(Class<? extends BdmDataDomainExchange> c, String inputTypeString) {
		this.implementingClass = c;
		this.typeString = inputTypeString;
	}

	/**
	 * Returns the class given in the constant's declaration, so constants that share a class
	 * return the same one.
	 */
	public Class <? extends BdmDataDomainExchange> getImplementingClass(){
		return implementingClass;
	}

	@Override
	public String toString() {
	    return typeString;
	}

}
