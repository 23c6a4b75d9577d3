/*
 * Holds DMN diagrams keyed by id, with one marked as the top diagram, and records links from link
 * decisions in one diagram to decisions in another diagram. A graph is built with from(), which
 * registers it with its context. addLink then resolves the target diagram through that context,
 * rejects circular diagram links by walking the reverse-link ancestry, and stores an entry under
 * "diagramId/decisionId". getLinkedDecision later resolves that entry against the diagrams map.
 * The graph is converted to and from JSON through a lazily created Jackson mapper; the context and
 * the link ancestry are left out of the JSON.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnLinkDecision;
import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.collections.MapOfSets;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.json.JacksonUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DmnDecisionRequirementsGraph {
    @JsonIgnore
    private ObjectMapper mapper;
    
    @JsonIgnore
    private DmnContext context;

    /**
     * <p>Key: LINKING_DIAGRAM_ID/DECISION_ID; Value: entry of the linked decision</p>
     */
    private Map<String, DmnLinkEntry> diagramLinks = new HashMap<String, DmnLinkEntry>();
    
    /**
     * Key: DIAGRAM_ID; Value: LINKING_DIAGRAM_IDS
     */
    @JsonIgnore
    private MapOfSets<String, String> linkingDiagrams = new MapOfSets<String, String>();

    @JsonIgnore
    private Map<String, DmnDiagram> diagrams = new HashMap<String, DmnDiagram>();

    /**
     * Set by from or setRootDiagramModelId; getRootDiagram finds the root diagram only if this
     * value is also a key in diagrams.
     */
    private String topDiagramId;

    private String topDiagramRevisionId;
    private Integer topDiagramRevisionNumber;

    /**
     * Leaves context null, so addLink needs an instance made by the context-taking constructor.
     */
    public DmnDecisionRequirementsGraph() {
        super();
    }

    DmnDecisionRequirementsGraph(DmnContext context) {
        this.context = context;
        this.topDiagramRevisionId = context.getRootDiagramRevisionId();
        this.topDiagramRevisionNumber = context.getRootDiagramRevisionNumber();

        // Registers the graph with the context, so the context can reach the graph from then on.
        this.context.setDecisionRequirementsGraph(this);
    }
    
    public ObjectMapper getMapper() {
        if (mapper == null) {
            this.mapper = JacksonUtil.getNewMapper();
        }
        return this.mapper;
    }
    
    public JsonNode toJson() {
        return getMapper().valueToTree(this);
    }


    <X> X fromJson(Class<X> valueType, JsonNode json) throws IOException {
        return getMapper().treeToValue(json, valueType);
    }

    <X> X fromString(Class<X> valueType, String json) throws IOException {
        return getMapper().readValue(json, valueType);
    }

    /**
     * The diagram's own id becomes both its map key and the top diagram id.
     */
    public static DmnDecisionRequirementsGraph from(DmnDiagram diagram, DmnContext context) {
        DmnDecisionRequirementsGraph drg = new DmnDecisionRequirementsGraph(context);

        drg.addDiagram(diagram.getId(), diagram);
        drg.topDiagramId = diagram.getId();

        return drg;
    }

    @JsonProperty
    public Map<String, DmnDiagram> getDiagrams() {
        return diagrams;
    }

    @JsonProperty
    private void setDiagrams(JsonNode diagrams) throws IOException {
        Iterator<Map.Entry<String, JsonNode>> fields = diagrams.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> diagramEntry = fields.next();
            String diagramId = diagramEntry.getKey();
            DmnDiagram dmnDiagram = DmnDiagram.from(diagramEntry.getValue());
            dmnDiagram.setGraph(this);
            this.diagrams.put(diagramId, dmnDiagram);
        }
    }

    /**
     * Walks diagrams in HashMap order, so if two diagrams hold the same decision id, which one
     * wins is unspecified; returns null when no diagram has the id.
     */
    public DmnDecision findDecision(String decisionId) {
        for (DmnDiagram diagram: getDiagrams().values()) {
            if (diagram.hasDecisionWithId(decisionId)) {
                return diagram.getDecisionById(decisionId);
            }
        }
        return null;
    }

    public DmnDiagram getDmnDiagram(String diagramId) {
        return diagrams.get(diagramId);
    }

    /**
     * @return Key: DIAGRAM_ID; Value: LINKING_DIAGRAM_IDS
     */
    public MapOfSets<String, String> getLinkingDiagrams() {
        return linkingDiagrams;
    }

    /**
     * The cycle check runs before the target is looked up, so the link ancestry is recorded even
     * when the target diagram is missing and no link is stored. With an empty shape id, a link is
     * made only when the target has exactly one top-level decision; otherwise nothing is stored.
     */
    public void addLink(DmnLinkDecision linkingDecision, String linkedDiagramId, String linkedShapeId) {
        String linkingDiagramId = linkingDecision.getDiagram().getId();
        checkForCircularDiagramLinks(linkingDiagramId, linkedDiagramId);
        DmnDiagram linkedDiagram = context.findLinkedDiagram(linkedDiagramId);

        // If a linked diagram does not exist do not add the link.
        if (linkedDiagram == null) {
            return;
        }

        if (!StringUtil.isNullOrEmpty(linkedShapeId)) {
            DmnDecision linkedDecision = linkedDiagram.getDecisionById(linkedShapeId);
            addLink(linkingDecision, linkedDecision);
        } else if (linkedDiagram.gatherTopLevelDecisions().size() == 1) {
            DmnDecision topLevelDecision = linkedDiagram.gatherTopLevelDecisions().get(0);
            addLink(linkingDecision, topLevelDecision);
        }
    }

    private void addLink(DmnLinkDecision linkingDecision, DmnDecision linkedDecision) {
        String linkingDiagramId = linkingDecision.getDiagram().getId();
        // For example, decision "d1" in diagram "A" is stored under "A/d1"; getLinkedDecision
        // builds the same key.
        String qualifiedId = linkingDiagramId + "/" + linkingDecision.getId();
        diagramLinks.put(qualifiedId, DmnLinkEntry.from(linkedDecision));
        linkingDecision.getRequirementItemDefinition();
    }

    /**
     * Every diagram that links to a given diagram, directly or through other links, is gathered.
     * Linking to a diagram already in that ancestor set would close a cycle.
     */
    private void checkForCircularDiagramLinks(String linkingDiagramId, String linkedDiagramId) {
        // Example: after A links to B, linkingDiagrams holds B -> {A}; if B then links to A,
        // gather(B) returns {A}, which contains A, so the link is rejected.
        Set<String> allLinkingDiagrams = gatherLinkingDiagrams(linkingDiagramId);
        // Check if linked diagram is already used in a parent link.
        if (allLinkingDiagrams.contains(linkedDiagramId)) {
            throw new DmnDiagramBuildUpException(DmnDiagramBuildUpException.BuildUpExceptionCause.CircularDiagramLinksInGraph, linkedDiagramId);
        }
        // Records the linking diagram and all its ancestors under the target, so each target keeps
        // its full set of ancestors.
        linkingDiagrams.putToCorrectSet(linkedDiagramId, linkingDiagramId);
        linkingDiagrams.putAllToCorrectSet(linkedDiagramId, allLinkingDiagrams);
    }

    /**
     * Depth-first walk with an explicit stack; result.add returning false stops re-pushing ids
     * already seen, so the loop ends even if the ancestry has cycles.
     */
    private Set<String> gatherLinkingDiagrams(String diagramId) {
        Set<String> result = new HashSet<String>();
        Deque<String> pending = new ArrayDeque<String>();
        pending.push(diagramId);
        while (!pending.isEmpty()) {
            for (String parentId : linkingDiagrams.get(pending.pop())) {
                if (result.add(parentId)) {
                    pending.push(parentId);
                }
            }
        }
        return result;
    }
    
    public DmnDecision getLinkedDecision(DmnLinkDecision sourceDecision) {
        String qualifiedId = sourceDecision.getDiagram().getId() + "/" + sourceDecision.getId();
        DmnLinkEntry targetEntry = diagramLinks.get(qualifiedId);
        if (targetEntry != null) {
            // The entry's model must be a key in diagrams, because the diagram found is used
            // without a null check.
            DmnDiagram linkedDiagram = this.diagrams.get(targetEntry.getModel());

            return linkedDiagram.getDecisionById(targetEntry.getShape());
        }
        return null;
    }

    /**
     * Identifies the root diagram of this graph.
     *
     * @return the top diagram id
     */
    public String getRootDiagramModelId() {
        return topDiagramId;
    }

    public void setRootDiagramModelId(String rootDiagramId) {
        topDiagramId = rootDiagramId;
    }

    public String getRootDiagramRevisionId() {
        return topDiagramRevisionId;
    }

    public Integer getRootDiagramRevisionNumber() {
        return topDiagramRevisionNumber;
    }

    /**
     * Returns an existing diagram belonging to this graph.
     *
     * @return the top diagram
     */
    public DmnDiagram getRootDiagram() {
        // Returns null when no top id is set or no diagram is stored under it.
        return diagrams.get(getRootDiagramModelId());
    }

    /**
     * Sets the back-reference so the diagram can reach this graph, just as setDiagrams does.
     */
    public void addDiagram(String diagramResourceId, DmnDiagram dmnDiagram) {
        getDiagrams().put(diagramResourceId, dmnDiagram);
        dmnDiagram.setGraph(this);
    }
    
    @Override
    public String toString() {
        // Serializes the whole graph, including every diagram, so the output grows with the graph.
        return toJson().toString();
    }

    /**
     * Double dispatch: the visitor decides what to compute and the type of the result.
     */
    public <T> T accept(DmnVisitor visitor) {
        return visitor.visit(this);
    }
}
