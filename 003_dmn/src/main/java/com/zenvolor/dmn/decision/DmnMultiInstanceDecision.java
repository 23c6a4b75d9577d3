/*
 * Models a multi-instance decision box in a DMN diagram. The box has an iteration reference
 * expression, an iterator input-data id and an aggregation, and it holds inner decisions that the
 * owning diagram finds by the box's id. Exactly one inner decision must be top level, and type and
 * path resolution go through that one decision. Instances built by fromJsonProperties get their
 * diagram back reference only after deserialization. Every method that queries the diagram needs
 * that reference to be set first. Dependency gathering combines diagram queries with the top-level
 * decision's own results and then drops the iterator.
 */
package com.zenvolor.dmn.decision;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnDiagramBuildUpException;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.MultiInstanceAggregation;
import com.zenvolor.dmn.Versionable;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DmnMultiInstanceDecision extends AbstractDmnDecision implements DmnDecisionContainable, DmnDecision, Versionable {

	/**
	 * JSON key that verifyProperties checks and fills before deserialization.
	 */
	private static final String ITERATION_EXPRESSION = "iterationExpression";
	
	/**
	 * Not derived from the graph. It changes only through beTopLevelDecision and never goes back
	 * to false.
	 */
	private boolean isTopLevelDecision = false;

	private String id;

	@JsonManagedReference("decision")
	private DmnReferenceExpression iterationExpression;

	private MultiInstanceAggregation aggregation;
	/**
	 * Only the id is kept. getIterator resolves it through the diagram on each call, and
	 * setIterator just records the input data's id.
	 */
	private String iteratorId;
	
	/**
	 * Jackson does not serialize a back reference, so fromJsonProperties assigns it after
	 * deserializing. Until then it is null, and the diagram-based lookups in this class fail.
	 */
	@JsonBackReference
	private DmnDiagram diagram;

	private String version = "1.0";
	
	private DmnMultiInstanceDecision() {}

	public DmnMultiInstanceDecision(String resourceId, String name) {
		super(name);

		id = resourceId;
	}

	/**
	 * The steps run in order: patch the properties, deserialize through the diagram, then
	 * overwrite id, name and diagram with the arguments. Any id or name inside the properties is
	 * therefore replaced. An IOException is rethrown unchecked.
	 */
	public static DmnMultiInstanceDecision fromJsonProperties(DmnDiagram diagram, String decisionId, String decisionName, String properties) {
		try {
			properties = verifyProperties(properties);
			DmnMultiInstanceDecision resultDecision = diagram.fromString(DmnMultiInstanceDecision.class, properties);
			resultDecision.id = decisionId;
			resultDecision.setName(decisionName);
			resultDecision.diagram = diagram;
			return resultDecision;
		} catch (IOException e) {
			throw new RuntimeException("Could not create MultiInstanceDecision: corrupt properties", e);
		}
	}

	/** this method will ensure, that the given JSON properties for a MID include a dummy iteration expression 
	 *  if the original properties did not have an iteration expression or it is empty */
	private static String verifyProperties(String properties) {
		
		try {
			
			// Fallback expression that carries only the reference type. It has no shape id, so
			// getIterationExpressionInputData looks up a null id for such a box.
			JSONObject defaultRef = new JSONObject();
			defaultRef.put("expressionType", "reference");
			
			JSONObject prop = new JSONObject(properties);
			Object iterationExpr = prop.opt(ITERATION_EXPRESSION);
			// opt gives null for a missing key and JSONObject.NULL for an explicit null. For
			// example, {"iterationExpression": ""} and {} both get the fallback, while any object
			// value is kept as is.
			if (iterationExpr == null || JSONObject.NULL.equals(iterationExpr)) {
				prop.put(ITERATION_EXPRESSION, defaultRef);
			} else if (String.class.equals(iterationExpr.getClass()) && ((String) iterationExpr).isEmpty()) {
				prop.put(ITERATION_EXPRESSION, defaultRef);
			}			
			
			return prop.toString();
			
		} catch (JSONException e) {
			// Properties that cannot be parsed are returned unchanged, so the later
			// deserialization sees the original text.
			return properties; 
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public List<String> resolvePathAndGetNames(List<String> pathElements) {

		// Delegate this to the corresponding top level decision
		DmnDecision topLevelDecision = getTopLevelDecision();
		
		// Paths resolve against the top-level inner decision's output type, so names and item
		// definitions match that decision's output.
		DmnItemDefinition rdt = topLevelDecision.getRequirementItemDefinition();
		
		return rdt.resolvePathAndGetNames(pathElements);
	}
	
	@Override
	public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List<String> pathElements) {

		// Delegate this to the corresponding top level decision
		DmnDecision topLevelDecision = getTopLevelDecision();
		
		DmnItemDefinition rdt = topLevelDecision.getRequirementItemDefinition();
		return rdt.resolvePathAndGetItemDefinitions(pathElements);
	}

	@Override
	public DmnItemDefinition getRequirementItemDefinition() {

		// Get the (complex) type of the inner decisions output 
		DmnDecision topLevelDecision = getTopLevelDecision();
		DmnItemDefinition topLevelDecisionType = topLevelDecision.getRequirementItemDefinition();

		// Copy the type definition
		DmnItemDefinition result = topLevelDecisionType.copy();
		// The result takes the box's id, name and unique name, so it describes the box rather than
		// the inner decision whose type it was built from.
		result.setId(getId());
		// Set the name (of the multi-instance decision box)
		result.setName(getName());
		result.setUniqueName(getUniqueName());
		
		// Only COLLECT forces the list flag on. Other aggregations keep whatever list flag the
		// top-level decision's type had.
		if(aggregation.equals(MultiInstanceAggregation.COLLECT)){
			result.setIsList(true);
		}
		return result;
	}
	
	// Real decisions within the hull of the box.
	public Collection<DmnDecision> getInnerDecisions() {
		// The diagram finds the inner decisions by this box's id, so the id must match the one
		// used when the diagram was built.
		return getDiagram().getInnerDecisions(getId());
	}
	
	public DmnDecision getTopLevelDecision() {
		// Zero or several top-level inner decisions throw. For example, two such decisions give
		// the message "...(but has 2)".
		List<DmnDecision> topLevelDecisions = gatherTopLevelDecisions();
		if(topLevelDecisions.size() != 1){
			throw new IllegalStateException("A multi instance decision must have exactly one toplevel decision (but has " + topLevelDecisions.size() + ")");
		}
		return topLevelDecisions.get(0);
	}

	@JsonIgnore
	public DmnInputData getIterator() {
		// If the stored id matches no input data in the diagram, a build-up exception is thrown
		// instead of returning null.
		DmnInputData iteratorInputData = getDiagram().getInputDataById(iteratorId);
		if (iteratorInputData == null) {
			throw new DmnDiagramBuildUpException("MID with invalid iterator reference");
		}
		return iteratorInputData;
	}
	public DmnReferenceExpression getIterationExpression() {
		return iterationExpression;
	}

	// try to find and return the iteration expression input data element
	public DmnInputData getIterationExpressionInputData() {
		// Looks the input data up by the expression's shape id. This relies on the diagram field,
		// not getDiagram, so both must point to the same diagram.
		return this.diagram.getInputDataById(this.iterationExpression.getShapeId());
	}
	
	public MultiInstanceAggregation getAggregation() {
		return aggregation;
	}

	@Override
	public DmnRequirement findRequirement(DmnReferenceExpression referenceExpression) {
		// Compares the expression's shape id with each requirement id and returns the first match.
		// If nothing matches, it throws.
		for (DmnRequirement r : getRequirements() )
			if (referenceExpression.getShapeId().equals(r.getId())) {
				return r;
			}
		throw new IllegalStateException("could not find requirement. Diagram may be corrupt");
	}

	@Override
	public Set<DmnRequirement> getRequirements() {
		return getDiagram().getRequirements(this);
	}

	@Override
	public Set<DmnInputData> gatherRequiredInputData() {
		return getDiagram().gatherRequiredInputData(this);
	}

	@Override
	public Set<DmnInputData> gatherRequiredInputData(Set<DmnDecision> processed) {
		
		// The processed set stops cycles. A decision that was already visited adds nothing and
		// returns an empty set.
		if(processed.contains(this))
			return new HashSet<DmnInputData>();
		
		processed.add(this);
		
		// The result is the union of the nested graph's input data and the top-level decision's
		// input data, with the iterator input removed. getIterator throws if the iterator id
		// cannot be resolved.
		Set<DmnInputData> result = new HashSet<DmnInputData>();
		
		// Gather the input data for the nested decision graph
		result.addAll(getDiagram().gatherRequiredInputData(this, processed));

		// Add all required input of the top level decision 
		result.addAll(getTopLevelDecision().gatherRequiredInputData(processed));
		
		// Remove the iterator
		result.remove(getIterator());
		
		return result;
	}
	
	@Override
	public Set<DmnDecision> gatherSubdecisionsOfSubtree(){
		Set<DmnDecision> result = new HashSet<DmnDecision>();
		
		// Combines the diagram's subdecisions of this box with the top-level decision and that
		// decision's own subtree. The set removes duplicates between these sources.
		result.addAll(diagram.gatherSubdecisionsOfSubtree(this));
		result.add(getTopLevelDecision());
		result.addAll(getTopLevelDecision().gatherSubdecisionsOfSubtree());
		
		return result;
	}

	public Set<DmnDecision> getDirectSubdecisions() {
		return getDiagram().getDirectSubdecisions(this);
	}
 
	@Override
	public boolean isMultiInstanceDecision() {
		return true;
	}

	@Override
	public DmnDiagram getDiagram() {
		return diagram;
	}

	public Collection<DmnDecision> getAllDecisions() {
		return getInnerDecisions();
	}

	@Override
	public DmnDecision getDecisionById(String id) {
		return getDiagram().getDecisionById(id);
	}

	@Override
	public List<DmnDecision> gatherTopLevelDecisions() {
		ArrayList<DmnDecision> result = new ArrayList<DmnDecision>();
		// Filters the inner decisions by their own top-level flag. getTopLevelDecision then checks
		// that exactly one remains.
		for (DmnDecision decision : getAllDecisions()) {
			if (decision.isTopLevelDecision())
				result.add(decision);
		}
		return result;
	}

	@Override
	public List<DmnMultiInstanceDecision> gatherMultiInstanceDecisions() {
		// nested multi-instance decisions are not yet supported 
		throw new UnsupportedOperationException("nested multi instance decisions are not yet supported");
	}

	@Override
	public DmnDecision findDecisionByName(String name) {
		return getDiagram().findDecisionByName(name);
	}
	
	@Override
	public Collection<DmnDecision> getChildDecisions(){
		// Returns the values of the diagram's child-decision map for this box's id.
		return getDiagram().getChildDecisionsMap(getId()).values();
	}

	@Override
	public boolean isTopLevelDecision() {
		return this.isTopLevelDecision;
	}
	
	public void beTopLevelDecision(){
		this.isTopLevelDecision = true;
	}
	
	@Override
	public boolean hasDecisionLogic() {
		// True whenever an iteration expression is set. After fromJsonProperties this includes the
		// fallback reference, unless the properties could not be parsed.
		return getIterationExpression() != null;
	}

	public void accept(DmnDecisionVisitor visitor) {
		visitor.visitDmnMultiInstanceDecision(this);
	}

	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	public void setIterationExpression(DmnReferenceExpression iterationExpression) {
		this.iterationExpression = iterationExpression;
	}
	public void setAggregation(MultiInstanceAggregation aggregation) {
		this.aggregation = aggregation;
	}

	@JsonIgnore
	public void setIterator(DmnInputData inputData) {
		// Stores only the id. A later getIterator call looks the input data up again in the
		// diagram.
		this.iteratorId = inputData.getId(); 
	}
	
	public String getIteratorId() {
		return iteratorId;
	}
	
	public void setIteratorId(String iteratorId) {
		this.iteratorId = iteratorId;
	}

	@Override
	public String toString() {
		// Lists name, id and aggregation only. It does not touch the diagram, so it works before
		// the back reference is set.
		return "DmnMultiInstanceDecision [name=" + getName() + ", id=" + id
				+ ", aggregation=" + aggregation + "]";
	}
	
	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public List<DmnInputData> getDirectInputData() {
		return getDiagram().getDirectInputData(this);
	}


}
