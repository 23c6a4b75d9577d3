/*
 * Maps each BPMN 2.0 process-layer concept to the string id it has in a stencil set, with tasks
 * and sub-processes in place of choreography activities. The private constructor stores each
 * constant's id, and toString returns it. StencilIdUtil builds its pool and lane sets from the
 * toString values of the swim-lane constants, so changing those ids changes what those sets
 * contain.
 */
package com.zenvolor.util.stencilsets;

/**
 * Enumeration representing all concept ids of BPMN 2.0 Process layer / diagrams.
 * 
 *
 */
public enum BPMN2StencilId {
	
	// Connectors
	ASSOCIATION_BIDIRECTIONAL("Association_Bidirectional"),
	ASSOCIATION_UNDIRECTED("Association_Undirected"),
	ASSOCIATION_UNIDIRECTIONAL("Association_Unidirectional"),
	MESSAGE_FLOW("MessageFlow"),
	SEQUENCE_FLOW("SequenceFlow"),

	// Activities
	
	// Sub Processes
	COLLAPSED_EVENT_SUBPROCESS("CollapsedEventSubprocess"),
	COLLAPSED_SUBPROCESS("CollapsedSubprocess"),
	EVENT_SUBPROCESS("EventSubprocess"),
	SUBPROCESS("Subprocess"),

	TASK("Task"),
	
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
	 * The constant name says escalating, but its id is IntermediateEscalationEvent; ids, not
	 * names, are what get matched.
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
	 * This constant prints as EndTerminateEvent, not EndTerminationEvent, and exact string
	 * comparisons depend on that spelling.
	 */
	END_TERMINATION_EVENT("EndTerminateEvent"),
	
	// Gateways
	COMPLEX_GATEWAY("ComplexGateway"),
	EVENTBASED_GATEWAY("EventbasedGateway"),
	/**
	 * This id uses underscores between its words, unlike the camel-case ids around it.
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
	 * This id is all lowercase, so a case-sensitive match must use processparticipant exactly. It
	 * is not among StencilIdUtil's pool or lane ids.
	 */
	PROCESS_PARTICIPANT("processparticipant"),
	VERTICAL_LANE("VerticalLane"),
	VERTICAL_POOL("VerticalPool"),
	
	// More
	BPMN_DIAGRAM("BPMNDiagram");;
	
	/**
	 * Set once per constant by the constructor, and read only by toString.
	 */
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private BPMN2StencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * Returns the stencil id, so TASK.toString() is Task, while name() stays TASK.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
