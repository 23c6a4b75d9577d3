/*
 * String identifiers of FindBugs bug patterns, kept as constants so detectors and filters can
 * refer to them by name. The first group names custom detectors, and most of their values start
 * with ZENVOLOR_. The second group holds standard pattern names, where each value equals its
 * constant's name.
 */
package com.zenvolor.util.findbugs;

public class FindBugsBugNameConstants {
	/**
	 * Unlike the other custom names, this value has no ZENVOLOR_ prefix.
	 */
	public static final String TUTORIAL="TUTORIAL_BUG";
	
	/**
	 * The suffix varies between _DETECTOR_BUG and _BUG, so a value cannot be built from its
	 * constant's name. Compare against the exact string.
	 */
	public static final String CALLING_LOGGER_WITH_ONLY_EXCEPTION = "ZENVOLOR_CALLING_LOGGER_WITH_ONLY_EXCEPTION_DETECTOR_BUG";
	
	public static final String CALL_TO_EXCEPTION_PRINT_STACKTRACE = "ZENVOLOR_CALL_TO_EXCEPTION_PRINT_STACKTRACE_DETECTOR_BUG";
	
	public static final String CALL_TO_FILE_WRITE = "ZENVOLOR_CALL_TO_FILE_WRITE_DETECTOR_BUG";
	
	public static final String CALL_TO_SYSTEM_OUT = "ZENVOLOR_CALL_TO_SYSTEM_OUT_BUG";

	public static final String CALL_TO_WRITE_WITH_FILE_OUTPUT = "ZENVOLOR_CALL_TO_WRITE_WITH_FILE_OUTPUT_DETECTOR_BUG";
	
	public static final String FORBIDDEN_INSTANCE_FIELD_IN_FILTER = "ZENVOLOR_FORBIDDEN_INSTANCE_FIELD_IN_FILTER_BUG";
	
	public static final String FORBIDDEN_INSTANCE_FIELD_IN_HANDLER = "ZENVOLOR_FORBIDDEN_INSTANCE_FIELD_IN_HANDLER_BUG";
	/**
	 * Same value as FORBIDDEN_INSTANCE_FIELD_IN_HANDLER, so both constants match the same reported
	 * bug.
	 */
	public static final String INSTANCE_FIELD_IN_HANDLER = "ZENVOLOR_FORBIDDEN_INSTANCE_FIELD_IN_HANDLER_BUG";
	
	public static final String MAIN_METHOD_IN_SRC = "ZENVOLOR_MAIN_METHOD_IN_SRC_DETECTOR_BUG";

	public static final String STATIC_FIELD_NOT_FINAL = "ZENVOLOR_STATIC_FIELD_NOT_FINAL_BUG";
	
	public static final String UNGUARDED_LOG4J_LOGGING = "ZENVOLOR_UNGUARDED_LOG4J_LOGGING_BUG";
	
	/**
	 * The value contains _CLASS, which the constant's name leaves out.
	 */
	public static final String USING_WRONG_LOGGER = "ZENVOLOR_USING_WRONG_LOGGER_CLASS_BUG";
	

	/**
	 * These next are standard bug names, not custom detectors
	 */

	public static final String BC_UNCONFIRMED_CAST								="BC_UNCONFIRMED_CAST";
	public static final String DE_MIGHT_IGNORE 									= "DE_MIGHT_IGNORE";
	public static final String DLS_DEAD_LOCAL_STORE 							= "DLS_DEAD_LOCAL_STORE";
	public static final String DM_DEFAULT_ENCODING								="DM_DEFAULT_ENCODING";
	public static final String DM_NUMBER_CTOR									="DM_NUMBER_CTOR";
	public static final String HRS_REQUEST_PARAMETER_TO_HTTP_HEADER 			= "HRS_REQUEST_PARAMETER_TO_HTTP_HEADER";
	public static final String MS_SHOULD_BE_FINAL 								= "MS_SHOULD_BE_FINAL";
	public static final String SA_FIELD_DOUBLE_ASSIGNMENT						="SA_FIELD_DOUBLE_ASSIGNMENT";
	public static final String SE_TRANSIENT_FIELD_NOT_RESTORED 					= "SE_TRANSIENT_FIELD_NOT_RESTORED";
	public static final String SF_SWITCH_FALLTHROUGH							="SF_SWITCH_FALLTHROUGH";
	public static final String SF_SWITCH_NO_DEFAULT								="SF_SWITCH_NO_DEFAULT";
	public static final String SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE		="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE";
	public static final String SS_SHOULD_BE_STATIC 								= "SS_SHOULD_BE_STATIC";
	public static final String URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD				="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD";
	public static final String UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD				="UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD";
	
	public static final String WA_NOT_IN_LOOP									="WA_NOT_IN_LOOP";
	
	
	public static final String UMAC_UNCALLABLE_METHOD_OF_ANONYMOUS_CLASS = "UMAC_UNCALLABLE_METHOD_OF_ANONYMOUS_CLASS";
	
}
