package com.zenvolor.util.stencilsets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds sets of id strings, not enum values, so membership tests take the string from toString.
 */
public class StencilIdUtil {
	
	/**
	 * Set which contains all stencil ids of pools
	 */
	public static final Set<String> POOLS = new HashSet<String>(Arrays.asList(
			BPMN2StencilId.POOL.toString(),
			BPMN2StencilId.VERTICAL_POOL.toString(),
			BPMN2StencilId.COLLAPSED_POOL.toString(),
			BPMN2StencilId.COLLAPSED_VERTICAL_POOL.toString()));
	
	/**
	 * Set which contains all stencil ids of lanes
	 */
	public static final Set<String> LANES = new HashSet<String>(Arrays.asList(
			BPMN2StencilId.LANE.toString(),
			BPMN2StencilId.VERTICAL_LANE.toString()));
	
	/**
	 * Set which contains all stencil ids of pools and lanes
	 */
	public static final Set<String> POOLS_AND_LANES = new HashSet<String>();
	
	// add all pools and lanes to the POOLS_AND_LANES set
	static {
		// This block must stay below POOLS and LANES, because static initializers run in source
		// order and those sets would still be null here otherwise.
		POOLS_AND_LANES.addAll(POOLS);
		POOLS_AND_LANES.addAll(LANES);
	}
}
