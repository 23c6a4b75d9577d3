package com.zenvolor.util.stencilsets;

import com.zenvolor.util.EnumUtil;

/**
 * Enumeration representing all stencil ids of UML class diagrams.
 * 
 *
 */
public enum UMLClassDiagramStencilId {
	COMPLEX_CLASS("ComplexClass"),
	ENUMERATION("Enumeration"),
	INTERFACE("Interface"),
	NOTE("Note"),
	N_ARY_ASSOCIATION("naryAssociation"),
	SIMPLE_CLASS("SimpleClass"),
	
	// Edges
	AGGREGATION("Aggregation"),
	/**
	 * This id contains a space, unlike the other ids in this enum.
	 */
	ANNOTATION_EDGE("Annotation Edge"),
	COMPOSITION("Composition"),
	DEPENDENCY("Dependency"),
	DIRECTED_ASSOCIATION("DirectedAssociation"),
	GENERALIZATION("Generalization"),
	UNDIRECTED_ASSOCIATION("UndirectedAssociation"),
	UNNAVIGABLE_DIRECTED_ASSOCIATION("UnnavigableDirectedAssociation"),
	QUALIFIED_ASSOCIATION("QualifiedAssociation"),
	REALIZATION("Realization");
	
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private UMLClassDiagramStencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * Returns the stencil id instance for a stencil id as string.
	 * 
	 * @param e
	 * @return
	 */
	public static UMLClassDiagramStencilId fromString(String e) {
		// Lookup goes through EnumUtil with the id string returned by toString.
		return EnumUtil.fromString(UMLClassDiagramStencilId.class, e);
	}
	
	/**
	 * Returns the stencil id, not the constant name.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
