package com.zenvolor.util;

import java.util.HashMap;

public class EnumUtil {
	
	/**
	 * Method is similar to <b>fromString</b> but will throw an IllegalArgumentException if 
	 * enum constant cannot be found. Found constant is returned otherwise.
	 */
	public static <X extends Enum<X>> X fromStringThrowing(Class<X> enumType, String enumString) throws IllegalArgumentException{
		
		X enumConst = fromString(enumType,enumString);
		
		if(enumConst == null){
			throw new IllegalArgumentException("No matching enum constant found in '" + enumType.getSimpleName() + "' for: " + enumString);
		}
		
		return enumConst;			
	}
	
	/**
	 * Finds and returns an enum constant of the given type which either equals the given string 
	 * case-independently or matches it by name().equals(enumString).
	 * 
	 * Returns null if none matched, or when passed a null-reference for the method parameters.
	 * 
	 * @param enumType
	 * @param enumString
	 * @return
	 */
	public static <X extends Enum<X>> X fromString(Class<X> enumType, String enumString){

		
		if(enumType == null || enumString == null){
			return null;
		}
		
		// getEnumConstants is called on a type bounded by Enum, so the array is not null.
		X[] enumConstants = enumType.getEnumConstants();

		for(X enumConst : enumConstants){

			// The first constant whose toString matches in any letter case, or whose name matches
			// exactly, wins; declaration order decides ties.
			if((enumConst.toString().equalsIgnoreCase(enumString)) || enumConst.name().equals(enumString)){
				return enumConst;
			}
		}
		
		return null;
	};


	/**
	 * Method is similar to <b>fromString</b> but will use a default value instead of null if 
	 * enum constant cannot be found. Returns the default value if enumType is null.
	 */
	public static <X extends Enum<X>> X fromStringOrDefault(Class<X> enumType, String enumString,X defaultValue){
		X enumConst = fromString(enumType, enumString);
		// Also returns the default when enumType or enumString is null.
		if(enumConst == null){
			return defaultValue;
		}
		return enumConst;
	}

	/**
	* @return true if the enum string is any of the values in the enumValues set.
	*/
	public static <X extends Enum<X>> boolean isAnyOf(String enumStringToCheck, X... enumValues){
		if(enumStringToCheck == null || enumValues == null){
			return false;
		}
		
		for(X value : enumValues){
			// Null entries in the varargs array are skipped; the matching rules are the same as in
			// fromString.
			if(value!=null && (value.toString().equalsIgnoreCase(enumStringToCheck) || value.name().equals(enumStringToCheck))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For the given enum types, returns a map which has all its Classes toStrings as well as its names as keys, mapped to the enum itself.
	 */
	public static <T extends Enum<T>> HashMap<String,T> initMapWithNameAndToString(T... enums){
		HashMap<String,T> hashMap = new HashMap<String,T>();
		// A null varargs array or a null element throws NullPointerException.
		for(T enumItem : enums){
			hashMap.put(enumItem.name(), enumItem);
			// When toString equals name, this put overwrites the same key. When two constants
			// share a toString, the later one wins.
			hashMap.put(enumItem.toString(), enumItem);
		}
		return hashMap;
	}

	/**
	 * For the given enum types, returns a map which has all its Class' names lowercased as keys, mapped to the enum itself.
	 */
	public static <T extends Enum<T>> HashMap<String, T> initMapWithLowerCasedNames(T... enums) {
		HashMap<String,T> hashMap = new HashMap<String,T>();
		for(T enumItem : enums){
			// toLowerCase uses the default locale, which can change letters such as 'I' under some
			// locales.
			hashMap.put(enumItem.name().toLowerCase(), enumItem);
		}
		return hashMap;
	}
}
