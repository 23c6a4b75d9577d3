package com.zenvolor.util.stencilsets;

/**
 * Enumeration representing all concept ids of the Generic layer / diagrams.
 *
 */
public enum GenericStencilStencilId {
	// generic/document stencils
	RECTANGLE("grect"),
	DIAMOND("gdiamond"),
	ELLIPSE("gellipse"),
	TEXT("gtext"),
	DASHED_LINE("gdashedline"),
	DOTTED_LINE("gdottedline");
	
	
	/**
	 * Generic ids all carry a "g" prefix, e.g. "grect" for RECTANGLE.
	 */
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private GenericStencilStencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * Returns the stencil id, not the constant name.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
