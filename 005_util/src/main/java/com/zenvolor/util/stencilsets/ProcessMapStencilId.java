package com.zenvolor.util.stencilsets;

import com.zenvolor.util.EnumUtil;

/**
 * Enumeration representing all concept ids of the process map layer.
 *
 */
public enum ProcessMapStencilId {
	DIAGRAM("Diagram"), 
	PROCESS("Process"), 
	PROCESS_COLLAPSED("ProcessCollapsed"), 
	TEXT_NOTE("TextNote"), 
	GROUP("Group"), 
	ASSOCIATION("Association"), 
	PROCESS_LINK("ProcessLink");
	
	private final String id;
	
	/**
	 * Constructor used to initialize the stencil ids with its string
	 * 
	 * @param stringId
	 */
	private ProcessMapStencilId(String stringId) {
		this.id = stringId;
	}
	
	/**
	 * Returns the stencil id instance for a stencil id as string.
	 * 
	 * @param e
	 * @return
	 */
	public static ProcessMapStencilId fromString(String e) {
		// Lookup goes through EnumUtil with the stencil id string; how an unknown or null id is
		// handled depends on EnumUtil.
		return EnumUtil.fromString(ProcessMapStencilId.class, e);
	}
	
	/**
	 * Returns the stencil id, which fromString expects as input.
	 */
	@Override
	public String toString() {
		return this.id;
	}

}
