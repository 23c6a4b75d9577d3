package com.zenvolor.dmn.naming;

/**
 * The unique name and the unique variable name are stored separately and set independently.
 */
public interface UniquelyNamable {

	/**
	 *
	 * Gets the unique name of the object
	 *
	 */
	public String getUniqueName();

	/**
	 *
	 * Sets the unique name of the object
	 *
	 *  @param name
	 */
	public void setUniqueName(String name);

	/**
	 *
	 * Gets the unique variable name of the object
	 *
	 */
	public String getUniqueVariableName();

	/**
	 *
	 * Sets the unique variable name of the object
	 *
	 * @param name
	 */
	public void setUniqueVariableName(String name);

}
