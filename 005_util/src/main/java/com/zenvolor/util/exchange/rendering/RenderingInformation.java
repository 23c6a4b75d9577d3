/*
 * Holds two rendering hints: custom-layer check results used for attribute visualization, and the
 * ids of shapes that get a paper clip. Setters return this so calls can be chained. While a field
 * is unset, its getter returns a fresh empty collection, so callers never see null but anything
 * they add to it is not kept.
 */
package com.zenvolor.util.exchange.rendering;

import com.zenvolor.util.exchange.customlayers.CustomLayerCheckResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RenderingInformation {
	
	private List<CustomLayerCheckResult> attributeVisualizationLayers;
	
	private Set<String> shapeIdsToAddPaperClipTo;
	
	public Set<String> getShapeIdsToAddPaperClipTo() {
		if (shapeIdsToAddPaperClipTo==null){
			return new HashSet<String>();
		}
		return shapeIdsToAddPaperClipTo;
	}

	public RenderingInformation setShapeIdsToAddPaperClipTo(
			Set<String> shapeIdsToAddPaperClipTo) {
		// Copies into a new set, so later changes to the caller's set do not reach this object; a
		// null argument throws NullPointerException.
		this.shapeIdsToAddPaperClipTo= new HashSet<String>(shapeIdsToAddPaperClipTo);
		return this;
	}

	public List<CustomLayerCheckResult> getAttributeVisualizationLayers() {
		if (attributeVisualizationLayers==null){
			return new LinkedList<CustomLayerCheckResult>();
		}
		return attributeVisualizationLayers;
	}

	public RenderingInformation setAttributeVisualizationLayers(
			List<CustomLayerCheckResult> attributeVisualizationLayers) {
		// Stores the caller's list itself, so later changes to that list show through the getter.
		this.attributeVisualizationLayers = attributeVisualizationLayers;
		return this;
	}

	
	
	
}
