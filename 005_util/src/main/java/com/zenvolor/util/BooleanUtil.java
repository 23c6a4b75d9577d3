package com.zenvolor.util;

import com.zenvolor.util.formatting.StringUtil;

public class BooleanUtil
{
	
	/**
	 * Parses the given boolean string and returns the conjunction of otherBool and the parsed boolean value.
	 * If the string is null or empty, otherBool is returned unchanged.
	 * 
	 * @param booleanString : the boolean string to parse plus conjunction
	 * @param otherBool : the boolean value to conjunct with the string value
	 * @return (otherBool && Boolean.parseBoolean(booleanString))
	 */
	public static boolean parseBooleanAndReturnConjunction(String booleanString,boolean otherBool){
		
		// A null or empty string leaves otherBool unchanged, so "" and null behave like "true"
		// here.
		if (!StringUtil.isNullOrEmptyString(booleanString)){
			// Non-short-circuit '&' parses the string even when otherBool is already false; any
			// text other than "true" in any case counts as false.
			otherBool = otherBool&Boolean.parseBoolean(booleanString);
		}
		return otherBool;
	}
	
	/**
	 * Parses the given string as boolean. If the string is 'true' or 'false' case-independently a component of types Boolean is returned accordingly.
	 * 
	 * @param booleanString : the string to be parsed
	 * @return a 'true', 'false' or null for strings that are neither of the former
	 */
	public static Boolean parseBoolean(String booleanString){
		// Only the exact words "true" and "false", in any case, are recognised; " true" with
		// spaces, "1" and "yes" give null.
		if ("true".equalsIgnoreCase(booleanString)){
			return true;
		} else if ("false".equalsIgnoreCase(booleanString)){
			return false;
		}
		return null;
	}
	
	/**
	 * Parses the given string as boolean. Returns the matching boolean or the second parameter, if the string is equivalent to neither 'true' nor 'false'
	 * 
	 * @param booleanString : the string to be parsed
	 * @param defaultValue : the return value if the string is of neither value
	 */
	public static boolean parseBoolean(String booleanString,boolean defaultValue){
		Boolean bool = parseBoolean(booleanString);
		// Unboxing is safe here because the null case is handled first.
		return bool == null ? defaultValue : bool;
	}

	public static boolean isTrue(Boolean bool) {
		// A null Boolean counts as false, so callers need no separate null check.
		return bool != null && bool;
	}
	
	/**
	 * Returns true if and only if the parameters are of same value
	 */
	public static boolean ifAndOnlyIf(boolean a, boolean b){
		return iff(a, b);
	}
	
	
	/**
	 * Returns true iff the parameters are of same value.
	 */
	public static boolean iff(boolean a, boolean b){
		// Same result as a == b for primitives: true for (true, true) and (false, false).
		return (a && b) || (!a && !b);
	}
	
	/**
	 * Converts the boolean value to String. Has to handle null-values.
	 */
	public static String toString(Boolean bool){
		// Keeps null as null rather than turning it into the text "null".
		return (bool != null) ? bool.toString() : null;
	}

}
