/*
 * Lists stencil set namespaces, with each constant holding its namespace string, which toString
 * returns. fromNamespace passes this enum class and a namespace string to EnumUtil.fromString to
 * get a constant back.
 */
package com.zenvolor.util.stencilsets;

import com.zenvolor.util.EnumUtil;

/**
 * All inspected stencilsets and name spaces in the stencil set bundle. 
 *
 */
public enum StencilsetNamespace {
	
	// processmap
	PROCESSMAP("http://www.zenvolor.com/stencilsets/processmap#"),
	
	// bpmn2 process layer
	BPM2_PROCESSDIAGRAM("http://b3mn.org/stencilset/bpmn2.0#"),
	
	// models
	BPM1_PROCESSDIAGRAM("http://b3mn.org/stencilset/bpmn1.1#"),
	CONVERSATION_DIAGRAM("http://b3mn.org/stencilset/bpmn2.0conversation#"),
	CHOREOGRAPHY_DIAGRAM("http://b3mn.org/stencilset/bpmn2.0choreography#"),
	EPC("http://b3mn.org/stencilset/epc#"),
	UML_CLASS_DIAGRAM("http://b3mn.org/stencilset/UML2.2Class#"),
	UML_USECASE_DIAGRAM("http://b3mn.org/stencilset/UMLUseCase#"),	
	DOCUMENTATION_TEMPLATE("http://www.zenvolor.com/stencilsets/processdoctemplate#"),
	ORGANIZATION_DIAGRAM("http://www.zenvolor.com/stencilsets/organigram#"),
	XFORMS("http://b3mn.org/stencilset/xforms#"),
	SYSTEMARCHITECTURE_DIAGRAM("http://www.fmc-modeling.org/stencilsets/fmcblockdiagram#"),
	PETRINET("http://b3mn.org/stencilset/petrinet#"),
	ARCHIMATE("http://cisco.com/stencilset/archimate-2.0#");
	
	/**
	 * Assigned only by the constructor and read only by toString.
	 */
	private String namespace;
	
	/**
	 * The argument is the full namespace text as held by a constant, not a constant name such as
	 * PETRINET.
	 */
	public static StencilsetNamespace fromNamespace(String namespace) {
		return EnumUtil.fromString(StencilsetNamespace.class, namespace);
	}
	
	private StencilsetNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	/**
	 * Returning the namespace rather than the constant name lets a constant be written out
	 * directly wherever the namespace text is expected.
	 */
	@Override
	public String toString() {
		return this.namespace;
	}
	
}
