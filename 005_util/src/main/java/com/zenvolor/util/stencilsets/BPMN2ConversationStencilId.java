package com.zenvolor.util.stencilsets;

/**
 * Enumeration representing all concept ids of BPMN 2.0 Conversation layer / diagrams.
 *
 */
public enum BPMN2ConversationStencilId {
	
	// Connectors
	CONVERSATION_LINK("ConversationLink"),
	COMMUNICATION("Communication"),
	SUB_CONVERSATION("SubConversation"),

	// Others
	PARTICIPANT("Participant"),

	// More
	BPMN_DIAGRAM("BPMNDiagram");;
	
	
	/**
	 * Holds the stencil id returned by toString; it must match the id exactly as written.
	 */
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private BPMN2ConversationStencilId(String stringId) {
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
