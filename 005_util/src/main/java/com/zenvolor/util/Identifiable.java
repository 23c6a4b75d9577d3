package com.zenvolor.util;

/**
 * For objects that can be uniquely identified by an id
 * 
 * 
 */
public interface Identifiable {
	/**
	 * Implementations return an id meant to identify the object uniquely.
	 */
	public String getId();
}
