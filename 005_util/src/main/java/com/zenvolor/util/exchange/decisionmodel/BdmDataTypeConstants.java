/*
 * Holds the type strings used both by BdmDataType and by the JsonSubTypes names of
 * BdmDataDomainExchange, so the JSON type tags and the enum strings stay identical.
 */
package com.zenvolor.util.exchange.decisionmodel;

public class BdmDataTypeConstants {
	/**
	 * These are compile-time constants, as annotation attributes require, and changing one changes
	 * the tag expected when reading JSON.
	 */
	public final static String BOOLEAN_TYPE_STRING = "boolean";
	public final static String COMPLEX_TYPE_STRING = "complex";
	public final static String ENUM_TYPE_STRING = "enumeration";
	public final static String EXTERNAL_ENUM_TYPE_STRING = "external_enumeration";
	public final static String NUMBER_TYPE_STRING = "number";
	public final static String STRING_TYPE_STRING = "string";
	public final static String NONE_TYPE_STRING = "none";
	public final static String HIERARCHY_TYPE_STRING = "hierarchy";
	public final static String EXTERNAL_HIERARCHY_TYPE_STRING = "external_hierarchy";
	public final static String SIMPLE_TYPE_STRING = "simple";
	public final static String DATE_TYPE_STRING = "date";
	public final static String TIME_TYPE_STRING = "time";
	public final static String DATETIME_TYPE_STRING = "datetime";
	public final static String EXTERNAL_TYPE_STRING = "external";
	
}
