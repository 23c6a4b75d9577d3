/*
 * Describes one annotation column of a decision table: an id, a name, a category and a pointer to
 * the owning table. The table field is a Jackson back reference, so it is left out when
 * serializing and is restored from the managed side of the relation when reading.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;

public class DmnAnnotationDefinition {
    private String id;
    private String name;
    /**
     * Starts as INFO, and the no-argument constructor leaves that value in place.
     */
    private DmnAnnotationCategory category = DmnAnnotationCategory.DEFAULT_ANNOTATION_CATEGORY;

    @JsonBackReference
    private DmnDecisionTable decisionTable;
    public DmnAnnotationDefinition() {

    }
    public DmnAnnotationDefinition(DmnDecisionTable decisionTable, String id, String name) {
        this(decisionTable, id, name, DmnAnnotationCategory.DEFAULT_ANNOTATION_CATEGORY);
    }

    /**
     * The category is stored exactly as given, null included. The three-argument constructor
     * supplies INFO.
     */
    public DmnAnnotationDefinition(DmnDecisionTable decisionTable, String id, String name, DmnAnnotationCategory category) {
        this.decisionTable = decisionTable;
        this.id = id;
        this.name = name;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DmnAnnotationCategory getCategory() {
        return category;
    }

    public DmnDecisionTable getDecisionTable() {
        return decisionTable;
    }

    public void setDecisionTable(DmnDecisionTable decisionTable) {
        this.decisionTable = decisionTable;
    }

}
