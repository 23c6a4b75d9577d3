package com.zenvolor.dmn.run.dt;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.dmn.run.DecisionTrace;
import com.zenvolor.dmn.run.IdAndName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Trace of one decision table evaluation, recording matched rules with their annotation values and
 * the values seen by each input expression.
 */
@JsonTypeName(value = "decisionTable")
public class DecisionTableTrace extends DecisionTrace {

    /**
     * Default constructor for use by Jackson
     */
    private DecisionTableTrace() {
    }

    private List<RuleTrace> matchedRules = new ArrayList<RuleTrace>();

    private Map<Integer, DmnObject> inputExpressionValues = new HashMap<Integer, DmnObject>();

    public DecisionTableTrace(IdAndName idAndName) {
        super(idAndName);
    }

    @Override
    public boolean isDecisionTableTrace() {
        return true;
    }

    @Override
    public DecisionTableTrace asDecisionTableTrace() {
        return this;
    }

    /**
     * The result argument is not stored; only the rule index and annotation values are kept.
     */
    void recordMatch(DtRule rule, DmnObject result, List<DmnString> ruleAnnotationValues) {
        matchedRules.add(new RuleTrace(rule, ruleAnnotationValues));
    }

    /**
     * Returns the indexes of the rules that were matched during a decision table evaluation in this trace object.
     * 
     * @return a list of integers representing the matched rules.
     */
    public List<Integer> getMatchedRuleIndexes() {
        return matchedRules.stream().map(rule -> rule.index).collect(Collectors.toList());
    }

    /**
     * Returns a map that relates the index of a rule with the annotation values for the rule (as computed in this DT evaluation)
     * 
     * @return a map that maps the rule index (key) to the annotation values for the rule (value)
     */
    public Map<Integer, List<DmnString>> getAnnotationValues() {
        // Collectors.toMap throws IllegalStateException if the same rule index was recorded twice.
        return matchedRules.stream().collect(Collectors.toMap(r -> r.index, r -> r.annotationValues));
    }

    /**
     * Returns the annotation values of the matched rule with the given index. Fails if no rule with the given index was matched.
     * 
     * @param ruleIndex the index of the rule whose annotation values should be looked up
     * @return the annotation values of the matched rule
     */
    public List<DmnString> getAnnotationValues(int ruleIndex) {
        // Throws NoSuchElementException when no matched rule has this index.
        return matchedRules.stream().filter(rule -> rule.index == ruleIndex).findAny().get().annotationValues;
    }

    /**
     * Records the value of an input expression as it has been evaluated in this DecisionTable's evaluation.
     * 
     * @param inputClause the input clause whose expression was evaluated
     * @param inputValue the value in context of which the expression was evaluated
     */
    public void recordInputExpressionValue(InputClause inputClause, DmnObject inputValue) {
        // A second value for the same clause index replaces the first.
        inputExpressionValues.put(inputClause.index, inputValue);
    }

    /**
     * Returns a map between the index of the input clause and the value on which the input expression was evaluated
     * 
     * @return a map mapping the input clause index (key) to the evaluated value (value)
     */
    public Map<Integer, DmnObject> getInputExpressionValues() {
        // Returns the live map, so callers' changes alter this trace.
        return inputExpressionValues;
    }

    /**
     * Returns the value that the input expression with the given index has been evaluated on.
     * 
     * @param inputClauseIndex the index of the input clause whose expression value should be looked up
     * @return the recorded value, or null if none was recorded
     */
    public DmnObject getInputExpressionValues(int inputClauseIndex) {
        return inputExpressionValues.get(inputClauseIndex);
    }

    /**
     * Serializable snapshot of one matched rule; the private constructor serves deserialization.
     */
    static class RuleTrace extends AbstractExchangeObject {

        private RuleTrace() {
            super();
        }

        RuleTrace(DtRule rule, List<DmnString> ruleAnnotationValues) {
            index = rule.getIndex();
            annotationValues = ruleAnnotationValues;
        }

        int index;
        List<DmnString> annotationValues;

    }
}
