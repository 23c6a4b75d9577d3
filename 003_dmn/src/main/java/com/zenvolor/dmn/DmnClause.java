/*
 * Base for decision table columns. Each clause gets a generated id, points back to its table, and
 * fetches its cells from the subclass through getEntriesImpl, using the clause's own position. The
 * cells are cached after the first successful fetch. A mismatch between the number of clauses and
 * cells surfaces as a DmnDiagramBuildUpException, and the clause name comes from its item
 * definition.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.UUID;

import java.util.List;

public abstract class DmnClause {
    @JsonBackReference
    protected DmnDecisionTable decisionTable;

    /**
     * Generated when the object is created; the String constructor then overwrites it with the
     * given id.
     */
    private String id = UUID.generate();

    @JsonIgnore
    protected List<DmnExpression> entries;

    public abstract List<DmnExpression> getEntriesImpl(int columnIndex);
    public abstract DmnItemDefinition getItemDefinition();

    public abstract List<DmnItemDefinition> getAllItemDefinitionsAlongComplexPath();

    protected abstract int getClauseIndex();
    
    protected DmnClause() {
        super();
    }
    
    public DmnClause(String id) {
        this();
        this.id = id;
    }
    public String getId() {
        return id;
    }
    
    /**
     * Needs decisionTable, together with its diagram and decision, to be set. In the pattern, %1s
     * is only a minimum width, so non-empty ids are not padded. Diagram "d1", decision "x" and
     * clause "c" give "diagram-d1-decision-x-clause-c".
     */
    public String getGuid() {
        String diagramId = getDecisionTable().getDiagram().getId();
        String decisionId = getDecisionTable().getDecision().getId();
        return String.format("diagram-%1s-decision-%2s-clause-%3s", diagramId, decisionId, getId());
    }
    
    public DmnDecisionTable getDecisionTable() {
        return decisionTable;
    }

    /**
     * The cells are cached in entries, which Jackson ignores. A null result is not cached, so the
     * next call fetches again.
     */
    public final List<DmnExpression> getEntries() {
        if (this.entries == null) {
            // Both exception types that a cell lookup can raise are turned into the same build-up
            // exception message.
            try {
                this.entries = getEntriesImpl(getClauseIndex());
            } catch (NullPointerException exception) {
                // If number of clauses and corresponding entries does not match
                throw new DmnDiagramBuildUpException("Count of clauses and cells does not match.");
            } catch (IndexOutOfBoundsException exception) {
                // If number of clauses and corresponding entries does not match
                throw new DmnDiagramBuildUpException("Count of clauses and cells does not match.");
            }   
        }
        return this.entries;
    }

    /**
     * The text representation of this clause.
     */
    public abstract String asText();
    public abstract <T> T accept(DmnVisitor visitor);

    /**
     * Throws if the subclass returns a null item definition.
     */
    public String getName() {
        return getItemDefinition().getName();
    }

}
