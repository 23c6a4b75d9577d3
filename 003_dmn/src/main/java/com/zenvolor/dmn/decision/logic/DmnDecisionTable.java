/*
 * Decision-table logic: a hit policy, an aggregation, a completeness flag, and ordered lists of
 * input clauses, output clauses, rules and annotation definitions. After deserialization,
 * resolveColumnBasedDependencies touches each clause's entries and links rule annotations to
 * definitions by position. inferItemDefinition derives the table's output type from its output
 * clauses and keeps it cached until resetCachedItemDefinition is called. Several queries delegate
 * to the owning decision, so it must be set before they are used.
 */
package com.zenvolor.dmn.decision.logic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnAggregation;
import com.zenvolor.dmn.DmnAnnotationDefinition;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnComplexGlossaryLinkRelation;
import com.zenvolor.dmn.DmnComplexLocalRelation;
import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnHitPolicy;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRule;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;

@JsonTypeName("decisionTable")
public class DmnDecisionTable extends DmnDecisionLogic {
	

	private DmnHitPolicy hitPolicy = DmnHitPolicy.DEFAULT_HIT_POLICY;

	/**
	 * Defaults to true until setIsComplete changes it.
	 */
	private boolean isComplete = true;
	
	private DmnAggregation aggregation = DmnAggregation.DEFAULT_AGGREGATION;

	@JsonManagedReference
	private List<DmnInputClause> inputClauses = new ArrayList<DmnInputClause>();
	@JsonManagedReference
	private List<DmnOutputClause> outputClauses = new ArrayList<DmnOutputClause>();

	@JsonManagedReference
	private List<DmnRule> rules = new ArrayList<DmnRule>();

	@JsonManagedReference
	private List<DmnAnnotationDefinition> annotations = new ArrayList<DmnAnnotationDefinition>();
	
	/**
	 * Filled by inferItemDefinition and kept until resetCachedItemDefinition is called. Later
	 * changes to clauses, hit policy, aggregation or the decision's names do not show up until
	 * then.
	 */
	@JsonIgnore
	// memory cache
	private DmnItemDefinition cachedItemDefinition; 
	
	public boolean isComplete() {
		return this.isComplete;
	}

	public DmnHitPolicy getHitPolicy() {
		return hitPolicy;
	}

	public List<DmnOutputClause> getOutputClauses() {
		return outputClauses;
	}
	
	public List<DmnInputClause> getInputClauses(){
		return inputClauses;
	}
	
	public List<DmnAnnotationDefinition> getAnnotationDefinitions() {
		return annotations;
	}
	
	public List<DmnRule> getRules() {
		return rules;
	}

	/**
	 * Resolves dependencies between rules and input/output entries as well as
	 * between rules and annotation definitions.
	 */
	public void resolveColumnBasedDependencies() {

		// the entries are fetched for every clause so that they get resolved
		for (DmnInputClause ic : getInputClauses()) {
			ic.getEntries();
		}

		for (DmnOutputClause oc : getOutputClauses()) {
			oc.getEntries();
		}
		
		resolveAnnotationDependencies();
	}

	private void resolveAnnotationDependencies() {
		for (DmnRule dmnRule : getRules()) {
			// A rule whose annotation count differs from the number of definitions is skipped and
			// left unlinked. Example: 2 definitions and 1 rule annotation means no linking for
			// that rule.
			if (getAnnotationDefinitions().size() != dmnRule.getAnnotations()
					.size())
				continue;

			// Matching is by position: a rule's i-th annotation belongs to the i-th definition.
			for (int i = 0; i < getAnnotationDefinitions().size(); i++) {
				DmnExpression expression = dmnRule.getAnnotations().get(i);
				DmnAnnotationDefinition annotationDefinition = getAnnotationDefinitions()
						.get(i);

				if(expression instanceof DmnAnnotationExpression){
					DmnAnnotationExpression annotationExpression = (DmnAnnotationExpression) expression;
					annotationExpression.setAnnotationDefinition(annotationDefinition);
					annotationExpression.setRule(dmnRule);
				}else{
					// annotations serialized as regular dmn expressions are
					// converted to annotation expressions
					DmnAnnotationExpression annotationExpression = new DmnAnnotationExpression(expression);
					annotationExpression.setAnnotationDefinition(annotationDefinition);
					annotationExpression.setRule(dmnRule);
					//replace the regular expression with the annotation expression
					dmnRule.getAnnotations().set(i, annotationExpression);
				}				
			}
		}
	}

	public List<DmnClause> getAllClauses() {
		// ListUtils.union builds a new list of the inputs followed by the outputs; adding to that
		// list does not change the table.
		return ListUtils.union(getInputClauses(), getOutputClauses());
	}

	public Set<DmnDefaultDecision> getSubdecisions() {
		return getDecision().getSubdecisions();
	}
	
	public Set<DmnDecision> getAllSubdecisions() {
		return getDecision().gatherSubdecisionsOfSubtree();
	}

	public void setHitPolicy(DmnHitPolicy policy) {
		this.hitPolicy = policy;
	}

	public void setIsComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public void addInputClause(DmnInputClause clause) {
		inputClauses.add(clause);
	}	
	public void addOutputClause(DmnOutputClause clause) {
		outputClauses.add(clause);
	}
	public void addRule(DmnRule rule) {
		rules.add(rule);
	}

	public DmnAggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(DmnAggregation aggregation) {
		this.aggregation = aggregation;
	}

	public DmnOutputClause getOutputClauseById(String id) {
		// A null id returns null immediately. Otherwise the first clause with an equal id wins;
		// the rule and output-clause lookups work the same way.
		if (id == null)
			return null;
		for (DmnOutputClause outputClause : outputClauses) {
			if (id.equals(outputClause.getId()))
				return outputClause;
		}
		return null;
	}
	
	public DmnInputClause getInputClauseById(String id) {
		if (id == null)
			return null;
		for (DmnInputClause inputClause : inputClauses) {
			if (id.equals(inputClause.getId()))
				return inputClause;
		}
		return null;
	}
	
	public DmnRule getRuleById(String id) {
		if (id == null)
			return null;
		for (DmnRule rule : rules) {
			if (id.equals(rule.getId()))
				return rule;
		}
		return null;
	}

	public boolean isDecisionTable() {
		return true;
	}

	public void addAnnotation(DmnAnnotationDefinition annotation) {
		annotations.add(annotation);
	}

	public Set<DmnItemDefinition> getIncomingDefinitions() {
		return getDecision().getIncomingItemDefinitions();
	}

	public DmnOutputClause findOutputClauseByName(String name) {
        if(name == null){
            return null;
        }

		for (DmnOutputClause outputClause : outputClauses) {
			if(name.equals(outputClause.getName())){
				return outputClause;
			}
		}
		return null;
	}
	
	public DmnDiagram getDiagram(){
		// Returns null while no owning decision is set; other delegating methods here dereference
		// the decision without this check.
		if(decision != null){
			return decision.getDiagram();
		}
		else{
			return null;
		}
	}

	public void resetCachedItemDefinition() {
		cachedItemDefinition = null;
	}

	/**
	 * calculate the required default definition for this decision table 
	 * <p>
	 * in case of a single output clause, this will be based on the definition for the clause, 
	 * otherwise, an ad-hoc complex type will be returned
	 */
	public DmnItemDefinition inferItemDefinition() {
		if(cachedItemDefinition == null){			
			// Example: exactly one output clause gives the simple form. Zero clauses or two or
			// more give the complex form, and zero yields a complex type with no relations.
			if(getOutputClauses().size() == 1){
				cachedItemDefinition = buildUpSimpleItemDefinition();
			} else {
				cachedItemDefinition = buildUpComplexItemDefinition();
			}
		}
		
		return cachedItemDefinition;
	}

	private DmnItemDefinition buildUpSimpleItemDefinition() {
		DmnItemDefinition outputClauseType = getOutputClauses().get(0).getRequirementItemDefinition();
		// Works on a copy of the clause's type, then gives it the decision's id and names.
		DmnItemDefinition result = outputClauseType.copy();
		result.setId(getDecision().getId());
		//Set the name (of the decision)
		result.setName(getDecision().getName());
		result.setUniqueName(getDecision().getUniqueName());
		// Example: a multiple-hit policy with aggregation NONE yields a list, and this replaces
		// the copied list flag. A single-hit policy, or any other aggregation, yields a non-list.
		result.setIsList(getHitPolicy().isMultipleHit() && getAggregation().equals(DmnAggregation.NONE));
		return result;
	}

	private DmnItemDefinition buildUpComplexItemDefinition() {
		DmnItemDefinition result = new DmnItemDefinition(getDecision().getName(), getDiagram());
		List<DmnComplexRelation> relations = new ArrayList<DmnComplexRelation>();
		
		for(DmnOutputClause clause : getOutputClauses()){
			
			DmnItemDefinition def = clause.getRequirementItemDefinition();
			
			DmnComplexRelation relation = null;
			// A clause type backed by a glossary is referenced through its glossary link; any
			// other clause type is embedded as a local relation.
			if(def.isGlossaryDefinition()){
				relation = new DmnComplexGlossaryLinkRelation(getDiagram(), def.getGlossaryLink());
			}
			else{
				relation = new DmnComplexLocalRelation(def);
			}
			
			// Each relation takes its id, title and unique name from its output clause.
			relation.setRelationId(clause.getId());
			relation.setTitle(clause.getName());
			relation.setUniqueName(clause.getUniqueName());
			relations.add(relation);
		}
		result.setId(getDecision().getId());
		//Set the name (of the decision)
		result.setName(getDecision().getName());
		result.setUniqueName(getDecision().getUniqueName());
		result.setDataType(LiteralDataType.COMPLEX);
		result.setRelations(relations);
		result.setIsList(getHitPolicy().isMultipleHit() && getAggregation().equals(DmnAggregation.NONE));
		
		return result;
	}

	public void accept(DmnDecisionLogicVisitor visitor) {
		visitor.visitDmnDecisionTable(this);
	}

	public String toString() {
		String name = "";
		// The name stays empty while no owning decision is set.
		if(getDecision() !=  null){
			name = getDecision().getName();
		}
		
		return "DmnDecisionTable [from decision named: " + name + " ]"; 
	}

	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}
}
