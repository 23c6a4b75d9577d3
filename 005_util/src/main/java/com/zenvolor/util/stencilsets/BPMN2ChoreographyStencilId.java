/*
 * Maps each BPMN 2.0 choreography concept to the string id it has in a stencil set. Each constant
 * passes its id to the private constructor, which stores it in a final field. toString returns
 * that id rather than the constant name, so printing or concatenating a constant yields the
 * stencil id. No lookup from a string back to a constant is defined here.
 */
package com.zenvolor.util.stencilsets;

/**
 * Enumeration representing all concept ids of BPMN 2.0 Choreography layer / diagrams.
 *
 *
 */
public enum BPMN2ChoreographyStencilId {
	
	// Connectors
	ASSOCIATION_BIDIRECTIONAL("Association_Bidirectional"),
	ASSOCIATION_UNDIRECTED("Association_Undirected"),
	ASSOCIATION_UNIDIRECTIONAL("Association_Unidirectional"),
	MESSAGE_FLOW("MessageFlow"),
	SEQUENCE_FLOW("SequenceFlow"),

	// Activities
	CHOREOGRAPHY_TASK("ChoreographyTask"),
	CHOREOGRAPHY_SUBPROCESS_COLLAPSED("ChoreographySubprocessCollapsed"),
	CHOREOGRAPHY_SUBPROCESS_EXPANDED("ChoreographySubprocessExpanded"),
	CHOREOGRAPHY_PARTICIPANT("ChoreographyParticipant"),
	
	// Data
	
	DATA_OBJECT("DataObject"),
	DATA_STORE("DataStore"),
	
	// Artifacts
	GROUP("Group"),
	
	// Others
	IT_SYSTEM("ITSystem"),
	
	// Messages
	MESSAGE("Message"),
	
	// Annotations
	TEXT_ANNOTATION("TextAnnotation"),
	
	// Start Events
	START_COMPENSATION_EVENT("StartCompensationEvent"),
	START_CONDITIONAL_EVENT("StartConditionalEvent"),
	START_ERROR_EVENT("StartErrorEvent"),
	START_ESCALATION_EVENT("StartEscalationEvent"),
	START_MESSAGE_EVENT("StartMessageEvent"),
	START_MULTIPLE_EVENT("StartMultipleEvent"),
	START_NONE_EVENT("StartNoneEvent"),
	START_PARALLEL_MULTIPLE_EVENT("StartParallelMultipleEvent"),
	START_SIGNAL_EVENT("StartSignalEvent"),
	START_TIMER_EVENT("StartTimerEvent"),

	// Intermediate Events
	INTERMEDIATE_CANCEL_EVENT("IntermediateCancelEvent"),
	INTERMEDIATE_COMPENSATION_EVENT_CATCHING("IntermediateCompensationEventCatching"),
	INTERMEDIATE_COMPENSATION_EVENT_THROWING("IntermediateCompensationEventThrowing"),
	INTERMEDIATE_CONDITIONAL_EVENT("IntermediateConditionalEvent"),
	INTERMEDIATE_ERROR_EVENT("IntermediateErrorEvent"),
	/**
	 * The constant name and its id differ here: INTERMEDIATE_ESCALATING_EVENT prints as
	 * IntermediateEscalationEvent, so searching the code by id text finds this constant under
	 * another name.
	 */
	INTERMEDIATE_ESCALATING_EVENT("IntermediateEscalationEvent"),
	INTERMEDIATE_ESCALATION_EVENT_THROWING("IntermediateEscalationEventThrowing"),
	INTERMEDIATE_EVENT("IntermediateEvent"),
	INTERMEDIATE_LINK_EVENT_CATCHING("IntermediateLinkEventCatching"),
	INTERMEDIATE_LINK_EVENT_THROWING("IntermediateLinkEventThrowing"),
	INTERMEDIATE_MESSAGE_EVENT_CATCHING("IntermediateMessageEventCatching"),
	INTERMEDIATE_MESSAGE_EVENT_THROWING("IntermediateMessageEventThrowing"),
	INTERMEDIATE_MULTIPLE_EVENT_CATCHING("IntermediateMultipleEventCatching"),
	INTERMEDIATE_MULTIPLE_EVENT_THROWING("IntermediateMultipleEventThrowing"),
	INTERMEDIATE_PARALLEL_MULTIPLE_EVENT_CATCHING("IntermediateParallelMultipleEventCatching"),
	INTERMEDIATE_SIGNAL_EVENT_CATCHING("IntermediateSignalEventCatching"),
	INTERMEDIATE_SIGNAL_EVENT_THROWING("IntermediateSignalEventThrowing"),
	INTERMEDIATE_TIMER_EVENT("IntermediateTimerEvent"),

	// End Events
	END_CANCEL_EVENT("EndCancelEvent"),
	END_COMPENSATION_EVENT("EndCompensationEvent"),
	END_ERROR_EVENT("EndErrorEvent"),
	END_ESCALATION_EVENT("EndEscalationEvent"),
	END_MESSAGE_EVENT("EndMessageEvent"),
	END_MULTIPLE_EVENT("EndMultipleEvent"),
	END_NONE_EVENT("EndNoneEvent"),
	END_SIGNAL_EVENT("EndSignalEvent"),
	/**
	 * END_TERMINATION_EVENT prints as EndTerminateEvent, not EndTerminationEvent; since ids are
	 * matched as exact strings, this spelling matters.
	 */
	END_TERMINATION_EVENT("EndTerminateEvent"),
	
	// Gateways
	COMPLEX_GATEWAY("ComplexGateway"),
	EVENTBASED_GATEWAY("EventbasedGateway"),
	/**
	 * Unlike most ids in this enum, this one separates its words with underscores.
	 */
	EXCLUSIVE_DATABASED_GATEWAY("Exclusive_Databased_Gateway"),
	INCLUSIVE_GATEWAY("InclusiveGateway"),
	PARALLEL_GATEWAY("ParallelGateway"),
	
	// Swim lanes
	COLLAPSED_POOL("CollapsedPool"),
	COLLAPSED_VERTICAL_POOL("CollapsedVerticalPool"),
	LANE("Lane"),
	POOL("Pool"),
	/**
	 * This is the only all-lowercase id in the enum, so an exact, case-sensitive comparison with
	 * ProcessParticipant would not match it.
	 */
	PROCESS_PARTICIPANT("processparticipant"),
	VERTICAL_LANE("VerticalLane"),
	VERTICAL_POOL("VerticalPool"),
	
	// More
	BPMN_DIAGRAM("BPMNDiagram");;
	
	
	/**
	 * Holds the stencil id given to the constructor; it is final, so it is fixed once the constant
	 * is created.
	 */
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private BPMN2ChoreographyStencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * toString and name() differ: SEQUENCE_FLOW.toString() is SequenceFlow, while name() is
	 * SEQUENCE_FLOW. Enum.valueOf still expects the constant name, not the id.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
