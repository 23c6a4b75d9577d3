package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnCompositeImpl;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a decision table: condition, conclusion and annotation entries, identified by a fixed
 * index.
 */
class DtRule {

    private ArrayList<InputEntry> conditionEntries = new ArrayList<InputEntry>();
    private ArrayList<OutputEntry> conclusionEntries = new ArrayList<OutputEntry>();
    private ArrayList<AnnotationEntry> annotationEntries = new ArrayList<AnnotationEntry>();

    private final int index;

    public DtRule(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Find and return the input entry that references the given input clause in this rule. Returns null if no such input entry can be found.
     */
    InputEntry findInputEntry(InputClause inputClause) {
        for (InputEntry entry : conditionEntries) {
            // Compares by identity, so the clause must be the same instance used when the entry
            // was built.
            if (entry.inputClause == inputClause) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Add a condition entry to this rule.
     */
    void addConditionEntry(InputEntry entry) {
        conditionEntries.add(entry);
    }

    /**
     * Add a conclusion entry to this rule.
     */
    void addConclusionEntry(OutputEntry entry) {
        conclusionEntries.add(entry);
    }

    /**
     * Add an annotation entry to this rule.
     */
    void addAnnotationEntry(AnnotationEntry newEntry) {
        annotationEntries.add(newEntry);
    }

    /**
     * Evaluates the conclusion of this rule. A single conclusion entry yields its value directly, several entries are
     * combined into a composite keyed by their output clauses.
     * 
     * @param session the session to evaluate in
     * @param evaluatePartially whether to use partial evaluation
     * @return the conclusion value
     */
    DmnObject evalConclusion(Session session, boolean evaluatePartially) {
        // Exactly one entry returns its value unwrapped; zero entries fall to the branch below and
        // yield an empty composite.
        if (conclusionEntries.size() == 1) {
            if (evaluatePartially) {
                return conclusionEntries.get(0).expression.partialEval(session);
            } else {
                return conclusionEntries.get(0).expression.eval(session);
            }
        } else {
            DmnCompositeImpl result = new DmnCompositeImpl();
            for (OutputEntry entry : conclusionEntries) {
                DmnObject exprResult = null;
                if (evaluatePartially) {
                    exprResult = entry.expression.partialEval(session);
                } else {
                    exprResult = entry.expression.eval(session);
                }
                // Each value is keyed by its output clause's id and name, in the order entries
                // were added.
                result.add(entry.outputClause.id, entry.outputClause.name, exprResult);
            }
            return result;
        }
    }

    /**
     * Evaluates annotations in insertion order so result positions match annotation columns.
     */
    List<DmnString> evalAnnotations(Session session, boolean evaluatePartially) {
        List<DmnString> result = new ArrayList<DmnString>();
        for (AnnotationEntry annotationEntry : annotationEntries) {
            DmnString value;
            if (evaluatePartially) {
                value = annotationEntry.annotationExpression.partialEval(session);
            } else {
                value = annotationEntry.annotationExpression.eval(session);
            }
            result.add(value);
        }
        return result;
    }

    @Override
    public String toString() {
        return "DtRule [conditionEntries=" + conditionEntries + ", conclusionEntries=" + conclusionEntries + "]";
    }

}
