package com.zenvolor.util.stencilsets;

import com.zenvolor.util.EnumUtil;

/**
 * Enumeration representing all stencil ids of UML use case diagrams.
 * 
 *
 */
public enum UMLUseCaseStencilId {
	/**
	 * Only this id starts with a capital letter; the others here are camelCase with a lowercase
	 * first letter.
	 */
	DIAGRAM("Diagram"),
	HUMAN_ACTOR("humanActor"),
	NOTE("note"),
	PACKAGE("package"),
	SIMPLE_ACTOR("simpleActor"),
	SYSTEM("system"),
	USE_CASE("useCase"),
	
	// Edges
	ANNOTATION_EDGE("annotationEdge"),
	DIRECTED_ASSOCIATION("directedAssociation"),
	EXTEND("extend"),
	INCLUDE("include"),
	GENERALIZATION("generalization"),
	UNDIRECTED_ASSOCIATION("undirectedAssociation"),
	UNNAVIGABLE_DIRECTED_ASSOCIATION("unnavigableDirectedAssociation");
	
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private UMLUseCaseStencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * Returns the stencil id instance for a stencil id as string.
	 * 
	 * @param e
	 * @return
	 */
	public static UMLUseCaseStencilId fromString(String e) {
		// Lookup goes through EnumUtil; ids are camelCase here, e.g. "useCase", unlike the UML
		// class diagram ids.
		return EnumUtil.fromString(UMLUseCaseStencilId.class, e);
	}
	
	/**
	 * Returns the stencil id, not the constant name.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
