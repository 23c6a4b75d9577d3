/*
 * Holds the accessors for glossary definitions and linked diagrams, the decision requirements
 * graph built with it, and the revision data of the root diagram. A graph reads the revision data
 * when it is constructed and registers itself here. Linked diagrams are resolved by passing this
 * context to the linked diagram accessor.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.accessors.GlossaryDefinitionAccessor;
import com.zenvolor.dmn.accessors.LinkedDiagramAccessor;

public class DmnContext {
    private final GlossaryDefinitionAccessor glossaryDefinitionAccessor;
    private final LinkedDiagramAccessor linkedDiagramAccessor;
    /**
     * Stays null until a DmnDecisionRequirementsGraph is constructed with this context; that
     * constructor calls the setter.
     */
    private DmnDecisionRequirementsGraph decisionRequirementsGraph;

    // these fields describe the root diagram of the context
    protected String rootDiagramRevisionId;
    protected Integer rootDiagramRevisionNumber;
    protected String diagramName;

    public DmnContext(GlossaryDefinitionAccessor glossaryDefinitionAccessor,
            LinkedDiagramAccessor linkedDiagramAccessor) {
        super();
        this.glossaryDefinitionAccessor = glossaryDefinitionAccessor;
        this.linkedDiagramAccessor = linkedDiagramAccessor;

        // placeholder values, used if not set during subclass creation
        this.rootDiagramRevisionId = "temporary";
        this.rootDiagramRevisionNumber = -1;
        this.diagramName = "temporary";
    }

    /**
     * Passes this context along so the accessor can resolve the diagram against it.
     */
    public DmnDiagram findLinkedDiagram(String linkedDiagramId) {
        return getLinkedDiagramAccessor().findLinkedDiagram(linkedDiagramId, this);
    }

    public GlossaryDefinitionAccessor getGlossaryDefinitionAccessor() {
        return glossaryDefinitionAccessor;
    }

    public LinkedDiagramAccessor getLinkedDiagramAccessor() {
        return linkedDiagramAccessor;
    }

    public DmnDecisionRequirementsGraph getDecisionRequirementsGraph() {
        return decisionRequirementsGraph;
    }

    public void setDecisionRequirementsGraph(DmnDecisionRequirementsGraph decisionRequirementsGraph) {
        this.decisionRequirementsGraph = decisionRequirementsGraph;
    }

    public String getRootDiagramRevisionId() {
        return rootDiagramRevisionId;
    }

    public Integer getRootDiagramRevisionNumber() {
        return rootDiagramRevisionNumber;
    }

    public String getDiagramName() {
        return diagramName;
    }
}
