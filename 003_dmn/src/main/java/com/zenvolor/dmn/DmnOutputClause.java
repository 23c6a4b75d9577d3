/*
 * Models an output column of a decision table that also acts as a requirement other elements can
 * reference by name. It keeps the item definition given at construction and becomes that
 * definition's parent. When the definition is a glossary link, each read resolves it through the
 * table's diagram. In a table with a single output, the clause takes the decision's name and
 * unique name; otherwise it uses the item definition's name and a separately set unique name.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.itemdefinitions.DmnGlossaryLinkItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.naming.UniquelyNamable;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DmnOutputClause extends DmnClause implements UniquelyNamable, DmnRequirement {


    /**
     * Leaves itemDefinition and decisionTable unset, so methods that read them fail until those
     * fields are filled.
     */
    public DmnOutputClause()
    {
    }
    public DmnOutputClause(DmnItemDefinition definition, DmnDecisionTable decision, String id) {
        super(id);
        this.itemDefinition = definition;
        // Registers this clause as the definition's parent; a null definition throws
        // NullPointerException here.
        definition.setParent(this);
        this.decisionTable = decision;
    }

    /**
     * Managed side of the "outputClause" reference, so the definition's back link to this clause
     * is restored when JSON is read.
     */
    @JsonManagedReference("outputClause")
    DmnItemDefinition itemDefinition;

    @Override
    public String asText()
    {
       return getItemDefinition().getName();
    }
    @Override
    @JsonIgnore
    public DmnItemDefinition getItemDefinition() {
        // Resolution needs a diagram. When the table or its diagram is missing, the stored
        // glossary link is returned unresolved; otherwise the diagram looks up the linked id along
        // the link's path elements.
        if(itemDefinition.isGlossaryDefinition() && decisionTable != null && decisionTable.getDiagram() != null) {
            DmnGlossaryLinkItemDefinition glossaryLink = (DmnGlossaryLinkItemDefinition) itemDefinition;
            return decisionTable.getDiagram().
                                    getItemDefinitionResolved(glossaryLink.getGlossaryLink(), glossaryLink.getPathElements());
        }
        else {
            return itemDefinition;
        }
    }
    /**
     * JSON gets the stored definition, so a glossary link is saved as a link rather than as the
     * definition it points to.
     */
    @JsonProperty("itemDefinition")
    public DmnItemDefinition getUnresolvedItemDefinition() {
       return itemDefinition;
    }

    @Override
    public List<DmnItemDefinition> getAllItemDefinitionsAlongComplexPath() {
        if (getItemDefinition().isComplex()) {
        }
        return Collections.singletonList(getItemDefinition());
    }

    @Override
    public List<DmnExpression> getEntriesImpl(int clauseIndex) {
        ArrayList<DmnExpression> result = new ArrayList<DmnExpression>();
        for(DmnRule rule : decisionTable.getRules()) {
            // Like the input side: the conclusion at clauseIndex in each rule is this column's
            // cell, and each cell is re-linked to this clause.
            DmnExpression conclusion = rule.getConclusion().get(clauseIndex);
            conclusion.setClause( this );
            result.add( conclusion );
        }
        return result;
    }

    @Override
    protected int getClauseIndex() {
        return decisionTable.getOutputClauses().indexOf(this);
    }

    private String uniqueName;
    private String uniqueVariableName;

    @Override
    public String getUniqueName() {
        /*
         * With a single output the clause takes the unique name of the
         * decision to which it belongs
         */
        if (getDecisionTable().getOutputClauses().size() == 1)
            return getDecisionTable().getDecision().getUniqueName();
        // With two or more outputs this is null until setUniqueName is called.
        return uniqueName;
    }
    @Override
    public void setUniqueName(String name) {
        this.uniqueName = name;
    }
    @Override
    public String getUniqueVariableName() {
        // Falls back to getName, which for a single-output table is the decision's name.
        return this.uniqueVariableName != null ? this.uniqueVariableName : getName();
    }
    @Override
    public void setUniqueVariableName(String name) {
        this.uniqueVariableName = name;
    }

    @Override
    public List<String> resolvePathAndGetNames(List<String> pathElements) {
        // Returns null, while resolvePathAndGetItemDefinitions returns an empty list for the same
        // input.
        return  null;
    }
    @Override
    public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List<String> pathElements) {
        return Collections.emptyList();
    }

    @Override
    public DmnItemDefinition getRequirementItemDefinition() {
        // Returns the stored definition without glossary resolution, unlike getItemDefinition.
        return itemDefinition;
    }

    @Override
    public String getName() {
        // One output column means the column stands for the whole decision, so it takes the
        // decision's name.
        if (getDecisionTable().getOutputClauses().size() == 1)
            return getDecisionTable().getDecision().getName();
        else
            return itemDefinition.getName();
    }
    @Override
    public DmnDiagram getDiagram() {
        // The diagram is reached through the decision table, and getDiagramId dereferences it.
        return getDecisionTable().getDiagram();
    }
    @Override
    public String getDiagramId() {
        return getDiagram().getId();
    }

    @Override
    public <T> T accept(DmnVisitor visitor) {
       return visitor.visit(this);
    }

}
