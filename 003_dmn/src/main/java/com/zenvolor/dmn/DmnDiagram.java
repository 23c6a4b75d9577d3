/*
 * A DMN diagram model that stores its default, link and multi-instance decisions, its input data
 * and its item definitions in maps keyed by string ids. The maps are joined through id links:
 * decision to subdecisions, multi-instance container to inner decisions, and decision to incoming
 * input data. DmnDiagram.from deserializes it with Jackson through a mapper that injects a
 * DiagramInjectedAccessor, binds that accessor to the new diagram, then calls resolveDependencies.
 * That step registers glossary, complex-relation and decision-output item definitions and builds
 * the reverse lookup. Once resolved, callers find requirements, decisions and item definitions by
 * id, name or id path.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvolor.dmn.accessors.DiagramInjectedAccessor;
import com.zenvolor.dmn.accessors.GlossaryDefinitionAccessor;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDecisionContainable;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.DmnLinkDecision;
import com.zenvolor.dmn.decision.DmnMultiInstanceDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.decision.logic.DmnLiteralExpression;
import com.zenvolor.dmn.itemdefinitions.DmnComplexItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnGlossaryLinkItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.Identifiable;
import com.zenvolor.util.collections.CollectionUtil;
import com.zenvolor.util.collections.MapOfLists;
import com.zenvolor.util.collections.MapOfSets;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.json.JacksonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the outermost DmnDecisionContainable. Its child decisions are the ones that no
 * multi-instance decision lists as inner.
 */
@SuppressWarnings("unchecked")
public class DmnDiagram implements DmnDecisionContainable, Identifiable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DmnDiagram.class);

    /**
     * Key for the accessor in Jackson's InjectableValues. Both getMapper and getInjectedMapper
     * register under it, so deserialized types that ask for this key receive the accessor.
     */
    public static final String INJECT_DMN_DIAGRAM_ACCESSOR = "diagramAccessor";
    
    /**
     * Created on first use by getMapper and then reused; excluded from JSON.
     */
    @JsonIgnore
    protected ObjectMapper mapper;
    /**
     * Supplies glossary item definitions as JSON. It is assigned only in the DmnContext
     * constructor, and while it is null addGlossaryItemDefinition returns without doing anything.
     */
    @JsonIgnore
    private GlossaryDefinitionAccessor accessor;
    
    /**
     * Jackson leaves this out on serialization and fills it from the managing side when reading
     * the graph.
     */
    @JsonBackReference
    private DmnDecisionRequirementsGraph graph;

    /**
     * Guard that turns any second call of resolveDependencies on the same instance into a no-op.
     */
    @JsonIgnore
    private boolean alreadyResolved;

    /**
     * Keys are id paths joined with "/". For example, decision "d1" with output clause "out1" is
     * stored under "d1/out1", and addItemDefinition writes that same string into the definition's
     * id.
     */
    private Map<String, DmnItemDefinition> itemDefinitions = new HashMap<>();
    
    /**
     * Reverse of itemDefinitions, filled at the end of resolveDependencies and read by
     * getUniqueId. A definition added after resolution has no entry here.
     */
    @JsonIgnore
    private Map<DmnItemDefinition, String> itemDefinitionToId = new HashMap<>();
    
    /**
     * Decision id mapped to the ids of the input data feeding that decision. The ids are keys into
     * both allInputData and itemDefinitions.
     */
    MapOfLists<String, String> allInputDataForDecision = new MapOfLists<>();

    private String id;

    /**
     * Decision id mapped to the ids of its direct subdecisions; filled through linkDecisions.
     */
    MapOfSets<String, String> subdecisionLinks = new MapOfSets<>();

    /**
     * Default decisions by id. Jackson manages the back reference from each decision to this
     * diagram.
     */
    @JsonManagedReference
    private Map<String, DmnDefaultDecision> decisions = new HashMap<>();

    @JsonManagedReference
    private Map<String, DmnLinkDecision> linkingDecisions = new HashMap<>();
    
    /**
     * Input data by id. addNewInputData uses the id of its item definition as this key.
     */
    Map<String, DmnInputData> allInputData = new HashMap<>();


    @JsonManagedReference
    protected Map<String, DmnMultiInstanceDecision> multiInsDecisions = new HashMap<>();

    /**
     * Multi-instance decision id mapped to the ids of the decisions nested directly inside it. It
     * is used to find a decision's container and to keep nested decisions out of the top-level
     * children.
     */
    MapOfSets<String, String> midDecisions = new MapOfSets<>();
    
    private String name;

    public DmnDiagram() {
    }

    /**
     * Takes the glossary accessor from the context so that glossary links can be resolved.
     */
    DmnDiagram(DmnContext context) {
        accessor = context.getGlossaryDefinitionAccessor();
    }

    /**
     * True when some entry in midDecisions lists the decision as inner.
     */
    public boolean isPartOfMultiInstanceDecision(DmnDecision innnerDecision) {
        return null != findOuterMultiInstanceDecision(innnerDecision);
    }

    /**
     * Scans the container-to-inner sets and returns the first container whose set holds the
     * decision's id. The key is cast, so it must name a multi-instance decision.
     */
    public DmnMultiInstanceDecision findOuterMultiInstanceDecision(DmnDecision innerDecision) {
        for (Map.Entry<String, Set<String>> entry : midDecisions.entrySet()) {
            if (entry.getValue().contains(innerDecision.getId())) {
                return (DmnMultiInstanceDecision) getDecisionById(entry.getKey());
            }
        }

        return null;
    }

    /**
     * Finds the multi-instance decision whose iterator equals the given input data; null input or
     * no match gives null.
     */
    public DmnMultiInstanceDecision findOuterMultiInstanceDecision(DmnInputData inputData) {
        if (inputData == null) {
            return null;
        }
        for (DmnMultiInstanceDecision mid : multiInsDecisions.values()) {
            if (inputData.equals(mid.getIterator())) {
                return mid;
            }
        }
        return null;
    }

    /**
     * Stores the decision straight into the multi-instance map, without the type routing in
     * addDiagramLevelDecision.
     */
    public void addMID(DmnMultiInstanceDecision mid) {
        multiInsDecisions.put(mid.getId(), mid);
    }


    /**
     * Union of the incoming definitions of every decision; the set removes definitions shared by
     * several decisions.
     */
    public Collection<DmnItemDefinition> getInputDataItemDefinitions() {
        Set<DmnItemDefinition> result = new HashSet<>();

        for (DmnDecision decision : getAllDecisions()) {
            result.addAll(getIncomingItemDefinitions(decision.getId()));
        }

        return result;
    }

    /**
     * A decision with no input-data entry yields an empty set, and ids without a registered
     * definition are skipped.
     */
    public Set<DmnItemDefinition> getIncomingItemDefinitions(String decisionId) {
        Set<DmnItemDefinition> result = new HashSet<>();

        List<String> itemIds = allInputDataForDecision.get(decisionId);

        for (String itemId : ListUtils.emptyIfNull(itemIds)) {
            DmnItemDefinition itemDefinition = getItemDefinitionUnresolved(itemId);

            if (itemDefinition != null) {
                result.add(itemDefinition);
            }
        }

        return result;
    }

    public boolean isReferenceToDecision(String shapeId) {
        return getDecisionById(shapeId) != null;
    }

    /**
     * Runs in three stages whose order matters. Glossary and complex expansion comes first, then
     * the outputs of default decisions are registered, and the reverse id map is built last so it
     * covers every definition the first two stages added.
     */
    void resolveDependencies() {

        if (alreadyResolved) {
            return;
        }

        // Iterate a snapshot, because addGlossaryItemDefinition and
        // addItemDefinitionsWithinComplex put new entries into itemDefinitions. Iterating the live
        // HashMap while it changes would throw ConcurrentModificationException.
        Map<String, DmnItemDefinition> copiesItemDefinitions = new HashMap<>(itemDefinitions);

        for (Map.Entry<String, DmnItemDefinition> itemDefinitionWithId : copiesItemDefinitions.entrySet()) {
            DmnItemDefinition itemDefinition = itemDefinitionWithId.getValue();
            if (itemDefinition.isGlossaryDefinition()) {
                addGlossaryItemDefinition(itemDefinition);
            } else if (itemDefinition.isComplex()) {
                addItemDefinitionsWithinComplex(itemDefinition);
            }
        }

        // Only default decisions carry output clauses or literal expressions to register; link and
        // multi-instance decisions are skipped.
        for (DmnDecision decision : getAllDecisions()) {
            if (decision.isDefaultDecision()) {
                resolveDependenciesInDecision((DmnDefaultDecision) decision);                
            }

        }

        // If one definition instance sits under two keys, the key iterated last wins.
        for (Map.Entry<String, DmnItemDefinition> map : itemDefinitions.entrySet()) {
            itemDefinitionToId.put(map.getValue(), map.getKey());
        }

        alreadyResolved = true;
    }

    /**
     * For a decision table, each output clause's definition is stored under decisionId/clauseId,
     * such as "d1/out1". A literal expression's output definition is stored again under its own
     * id.
     */
    private void resolveDependenciesInDecision(DmnDefaultDecision decision) {
        decision.resolveColumnBasedDependencies();

        if (decision.hasDecisionTable()) {
            List<DmnOutputClause> outputClauses = decision.getDecisionTable().getOutputClauses();
            for (DmnOutputClause clause : outputClauses) {
                DmnItemDefinition itemDef = clause.getUnresolvedItemDefinition();

                // Fetches the glossary target under its glossary id. The clause's link definition
                // is still stored below, and replaceByGlossaryLink swaps it for the target later.
                if (itemDef.isGlossaryDefinition()) {
                    addGlossaryItemDefinition(itemDef);
                }

                addItemDefinition(itemDef, decision.getId(), clause.getId());
            }
        } else if (decision.hasLiteralExpression()) {
            DmnItemDefinition itemDefinitionOfOutput = decision.getRequirementItemDefinition();

            addItemDefinition(itemDefinitionOfOutput, itemDefinitionOfOutput.getId());
        }
    }

    /**
     * Each relation of a complex definition is registered under complexId/relationId. A glossary
     * relation instead loads its target under the glossary id, and glossary relations marked
     * invalid are left out.
     */
    private void addItemDefinitionsWithinComplex(DmnItemDefinition complexItemDefinition) {
        DmnComplexItemDefinition asComplexDefinition = complexItemDefinition.asComplexDefinition();

        if (CollectionUtil.isEmpty(asComplexDefinition.getRelations())) {
            return;
        }

        for (DmnComplexRelation relation : asComplexDefinition.getRelations()) {

            if (relation.isGlossaryDefinition()) {
                DmnComplexGlossaryLinkRelation glossaryRelation = (DmnComplexGlossaryLinkRelation) relation;

                if (glossaryRelation.isInvalid()) {
                    continue;
                }

                addGlossaryItemDefinition(glossaryRelation);
            } else {
                addItemDefinition(relation.getItemDefinition(), complexItemDefinition.getId(), relation.getRelationId());
            }
        }
    }

    /**
     * Loads a linked glossary definition from the accessor and stores it under the glossary id
     * itself. The containsKey check avoids fetching the same id again and stops repeated expansion
     * when complex glossary items refer to one another.
     */
    private void addGlossaryItemDefinition(GlossaryLinkable glossaryLinkable) {

        if (accessor == null) {
            // without an accessor glossary definitions cannot be looked up
            return;
        }

        String glossaryItemId = glossaryLinkable.getGlossaryLink();

        if (itemDefinitions.containsKey(glossaryItemId)) {
            return;
        }

        JsonNode itemDefJson = accessor.findGlossaryDefinition(glossaryItemId);

        if (itemDefJson == null) {
            return;
        }

        // Deserializes with this diagram's mapper so the injected accessor is available.
        // makeGlobal causes addItemDefinition to set the guid to the plain glossary id.
        try {
            DmnItemDefinition itemDefinition = fromJson(DmnItemDefinition.class, itemDefJson);
            itemDefinition.makeGlobal();
            
            addItemDefinition(itemDefinition, glossaryItemId);

            if (itemDefinition.isComplex()) {
                addItemDefinitionsWithinComplex(itemDefinition);
            }
        } catch (IOException e) {
            LOGGER.warn("Glossary item does not exist with id " + glossaryLinkable.getGlossaryLink());
        }

    }

    
    /**
     * returns a mapper which uses the DmnDiagram as (accessor for the
     * dependency injection)
     */
    public ObjectMapper getMapper() {
        // Built once; the injected DiagramInjectedAccessor wraps this diagram, so every later read
        // or write through the mapper can reach it.
        if(this.mapper == null) {
            this.mapper = JacksonUtil.getNewMapper();
            
            InjectableValues inject = new InjectableValues.Std().addValue(INJECT_DMN_DIAGRAM_ACCESSOR, new DiagramInjectedAccessor(this));
            this.mapper.setInjectableValues(inject);
        }
        
        return this.mapper;
    }
    
    /**
     * returns a mapper which has the given accessor as injected value 
     */
    public static ObjectMapper getInjectedMapper(DiagramInjectedAccessor accessor) {
        // Static variant for when the diagram does not exist yet, as in from(); the caller
        // attaches the diagram to the accessor afterwards.
        ObjectMapper mapper = JacksonUtil.getNewMapper();
            
        InjectableValues inject = new InjectableValues.Std().addValue(INJECT_DMN_DIAGRAM_ACCESSOR, accessor);
        mapper.setInjectableValues(inject);
        
        return mapper;
    }
    
    /**
     * @see #getAllDecisions() gets only the default decisions, without link decisions and MIDs
     */
    public Collection<DmnDefaultDecision> getDecisions() {
        // Filters getAllDecisions by the default-decision flag, so link and multi-instance
        // decisions are left out.
        Collection<DmnDefaultDecision> result = new ArrayList<>();
        
        for (DmnDecision d : getAllDecisions()) {
            if (d.isDefaultDecision()) {
                result.add((DmnDefaultDecision) d);
            }
        }
        
        return result;
    }

    /**
     * @see #getChildDecisions() gets nested decisions too
     */
    public DmnDefaultDecision getDecision(String id) {
        // Null when the id is unknown or names a multi-instance decision.
        DmnDecision result = getDecisionById(id);

        if (result == null || result.isMultiInstanceDecision()) {
            return null;
        } else {
            return (DmnDefaultDecision) result;
        }
    }

    /**
     * Lets the decision gather its whole subtree, then drops multi-instance nodes.
     */
    public Set<DmnDefaultDecision> getSubdecisions(DmnDecision dmnDecision) {
        Set<DmnDefaultDecision> result = new HashSet<>();

        for (DmnDecision decision : dmnDecision.gatherSubdecisionsOfSubtree()) {
            if(decision.isMultiInstanceDecision()){
                continue;
            }
            result.add((DmnDefaultDecision) decision);
        }

        return result;
    }

    public DmnItemDefinition getItemDefinitionUnresolved(String id) {
        return itemDefinitions.get(id);
    }

    public DmnItemDefinition findItemDefinitionByName(String name) {
        return findItemDefinitionByName(name, true);
    }
    
    /**
     * Linear scan in HashMap order, so the first match is returned when several definitions share
     * a name. With resolveLinks false, glossary link entries are compared by their own unresolved
     * name instead of getName.
     */
    public DmnItemDefinition findItemDefinitionByName(String nameToFind, boolean resolveLinks) {

        if (nameToFind == null) {
            return null;
        }

        for (DmnItemDefinition itemDef : getItemDefinitions()) {
            String currentName = resolveItemDefinitionName(resolveLinks, itemDef);

            if (nameToFind.equals(currentName)) {
                return itemDef;
            }
        }

        return null;
    }
    
    /**
     * Same name comparison as findItemDefinitionByName, but every match is collected; a null name
     * gives an empty list.
     */
    public List<DmnItemDefinition> findItemDefinitionsByName(String nameToFind, boolean resolveLinks) {
        List<DmnItemDefinition> result = new ArrayList<>();
        
        if (nameToFind == null) {
            return result;
        }

        for (DmnItemDefinition itemDef : getItemDefinitions()) {
            String currentName = resolveItemDefinitionName(resolveLinks, itemDef);

            if (nameToFind.equals(currentName)) {
                result.add(itemDef);
            }
        }
        return result;
    }

    private String resolveItemDefinitionName(boolean resolveLinks, DmnItemDefinition itemDef) {
        String currentName;
        
        if(!resolveLinks && itemDef.isGlossaryDefinition()) {
            currentName = ((DmnGlossaryLinkItemDefinition) itemDef).getUnresolvedName();
        } else {
            currentName = itemDef.getName();
        }
        
        return currentName;
    }

    public Collection<DmnItemDefinition> getItemDefinitions() {
        return itemDefinitions.values();
    }
    
    public Map<String, DmnItemDefinition> getItemDefinitionsMap() {
        return itemDefinitions;
    }

    
    /**
     * @param id - of decision or id of first item-definition
     * @param pathElements - contain output clause id or path of following items
     * @return item definition found along the path
     */
    private DmnItemDefinition findItemDefinitionAlongPath(String id, List<String> pathElements) {
        // Three cases. If the id names a decision, the first path element is the clause id, or ""
        // without a path. If not, an empty path is a plain id lookup. Otherwise the root must be
        // complex and the path is followed inside it, so "cx" with ["a","b"] goes through relation
        // "a", then "b". A null result throws.
        DmnItemDefinition result = null;
        
        DmnDefaultDecision decision = getDecision(id);
     
        if (decision != null) {
            String clauseId = "";
            
            if (pathElements != null && hasPathElements(pathElements)) {
                clauseId = pathElements.get(0);
            }

            result = decision.getItemDefinition(clauseId);
            
        } else if (CollectionUtil.isEmpty(pathElements)) {
            result = getItemDefinitionUnresolved(id);
        } else {
            if(!getItemDefinitionUnresolved(id).isComplex()) {
                throw new DmnDiagramBuildUpException("Item definition should be complex but it is not with root-id: " + id + " and path " + pathElements.toString());
            }
            
            DmnComplexItemDefinition complexItemDef = getItemDefinitionUnresolved(id).asComplexDefinition();
            result = complexItemDef.getItemDefinition(new ArrayList<String>(pathElements));
        }

        if (result == null) {
            String pathElementsString = pathElements != null ? pathElements.toString() : "";
            throw new DmnDiagramBuildUpException("Item definition does not exist with id " + id + " and path " + pathElementsString);
        }
        
        return result;
    }
    
    /**
     * @throws DmnDiagramBuildUpException if the item-definition could not be found
     */
    public DmnItemDefinition getItemDefinitionResolved(String id, List<String> pathElements) {
        // Follows the path, then swaps a glossary link for its stored target, so callers never get
        // the link definition itself.
        DmnItemDefinition result = findItemDefinitionAlongPath(id, pathElements);

        result = replaceByGlossaryLink(result);
        
        return result;
    }

    /**
     * Returns the first decision in getAllDecisions order whose name matches exactly and which is
     * not multi-instance.
     */
    public DmnDefaultDecision getDecisionByName(String name) {
        
        if (name == null) {
            return null;
        }
        
        for (DmnDecision decision : getAllDecisions()) {
            if (decision.getName().equals(name) 
                    && !decision.isMultiInstanceDecision()) {
                return (DmnDefaultDecision) decision;
            }
        }
        
        return null;
    }
    
    /**
     * Non-glossary definitions pass through unchanged. A link is replaced by the definition that
     * addGlossaryItemDefinition stored under the glossary id, and a blank link or a missing target
     * throws.
     */
    private DmnItemDefinition replaceByGlossaryLink(DmnItemDefinition itemDefinitionWithPossibleGlossaryLink) {
        if (!itemDefinitionWithPossibleGlossaryLink.isGlossaryDefinition()) {
            return itemDefinitionWithPossibleGlossaryLink;
        }

        String glossaryId = itemDefinitionWithPossibleGlossaryLink.getGlossaryLink();

        if (StringUtil.isNullOrWhitespace(glossaryId)) {
            throw new DmnDiagramBuildUpException("Glossary item definition with " + itemDefinitionWithPossibleGlossaryLink.getId() + " does not contain a glossary link.");
        }

        itemDefinitionWithPossibleGlossaryLink = getItemDefinitionUnresolved(glossaryId);

        if (itemDefinitionWithPossibleGlossaryLink == null) {
            throw new DmnDiagramBuildUpException("Item definition for glossary entry does not exist for id of glossary entry: " + glossaryId);
        }

        return itemDefinitionWithPossibleGlossaryLink;
    }
    
    /**
     * 
     * @param pathElements - contains ids of navigation
     * @return contains root item and, if it is complex, the entry within the root (accessible by path)
     */
    public List<DmnItemDefinition> getAllItemDefinitionsAlongComplexPath(String shapeId, List<String> pathElements) {
        // The first list element is the resolved definition. If that definition is complex, the
        // second element is what its getItemDefinition returns for the same path.
        List<DmnItemDefinition> itemDefinitionsFromComplexRootType = new ArrayList<>();

        DmnItemDefinition result = getItemDefinitionResolved(shapeId, pathElements);

        // Retries with only the first path element.
        if (result == null && hasPathElements(pathElements)) {
            result = getItemDefinitionResolved(shapeId, pathElements.subList(0, 1));
        }

        itemDefinitionsFromComplexRootType.add(result);

        if (result.isComplex()) {
            itemDefinitionsFromComplexRootType.add(result.asComplexDefinition().getItemDefinition(pathElements));
        }

        return itemDefinitionsFromComplexRootType;
    }
    
    private boolean hasPathElements(List<String> pathElements) {
        return CollectionUtil.isNotEmpty(pathElements);
    }
    
    public DmnDecisionRequirementsGraph getGraph() {
        return graph;
    }

    @Override
	public String getId() {
		return id;
	}
	
	/**
	 * Decisions are checked before item definitions; an id found in neither throws.
	 */
	public String getNameOfShape(String id) {
		DmnDecision decison = getDecisionById(id);
		
		if (decison != null) {
			return decison.getName();
		} else if (itemDefinitions.containsKey(id)) {
			return itemDefinitions.get(id).getName();
		}
		
		throw new IllegalStateException();
	}

	/**
     * @param name - decision name for which to retrieve all decisions
     * @return a list which contains all decisions with the given name. can be empty if no name matches
     */
	public List<DmnDefaultDecision> findDecisionsByName(String name) {
        // Exact, case-sensitive match over default decisions only, in getDecisions order.
        List<DmnDefaultDecision> result = new ArrayList<>();
        
		for (DmnDefaultDecision decision : getDecisions()) {
            if(name.equals(decision.getName())) {
                result.add(decision);                
            }
        }
        
        return result;
    }

    /**
     * Goes through getMapper so the injected accessor is in effect during serialization.
     */
    public JsonNode toJson() {
        return getMapper().valueToTree(this);
    }
    
    <X> X fromJson(Class<X> clazz, JsonNode node) throws IOException {
        return getMapper().treeToValue(node, clazz);
    }
    
    public <X> X fromString(Class<X> clazz, String node) throws IOException {
        return getMapper().readValue(node, clazz);
    }

    /**
     * The order is required. The accessor is created empty so the mapper can inject it while the
     * object tree is built. It only learns its diagram after deserialization, and resolution runs
     * once the tree is complete.
     */
    public static DmnDiagram from(JsonNode jsonDmnDiagram) throws IOException {
        DiagramInjectedAccessor accessor = new DiagramInjectedAccessor();
        ObjectMapper mapper = getInjectedMapper(accessor);
        DmnDiagram dmnDiagram = mapper.treeToValue(jsonDmnDiagram, DmnDiagram.class);
        
        accessor.setDiagram(dmnDiagram);
        
        dmnDiagram.resolveDependencies();
        
        return dmnDiagram;
    }

    /**
     * Joins the path into both the map key and the definition's id. For ("d1","out1") that is
     * "d1/out1". A global definition gets that key as its guid; any other gets
     * "diagram-<diagramId>-itemDefinition-d1/out1". An existing entry under the same key is
     * replaced.
     */
    public void addItemDefinition(DmnItemDefinition definition, String... idPath) {
        String diagramWideUniqueId = String.join("/", idPath);
        
        itemDefinitions.put(diagramWideUniqueId, definition);
        definition.setId(diagramWideUniqueId);
        
        if (definition.isGlobal()) {
            definition.setGuid(diagramWideUniqueId);
        } else {
            String guid = String.format("diagram-%1s-itemDefinition-%2s", getId(), definition.getId());
            definition.setGuid(guid);
        }
    }

    /**
     * The input data takes its id and name from the item definition, so the same id keys both
     * itemDefinitions and allInputData.
     */
    public void addNewInputData(DmnItemDefinition itemDefinitionForInputData) {
        
        DmnInputData inputData = new DmnInputData(this, itemDefinitionForInputData.getId(), itemDefinitionForInputData.getName());
        addItemDefinition(itemDefinitionForInputData, itemDefinitionForInputData.getId());
        
        allInputData.put(inputData.getId(), inputData);
    }

    public void addDecisionTable(String id, String name, DmnDecisionTable table) {
        addDecision(id, new DmnDefaultDecision(this, id, name, table));
    }

    /**
     * The map key comes from decision.getId().
     */
    public void addDecision(String id, DmnDecision decision) {
        addDiagramLevelDecision(decision);
    }

    public void addLiteralExpression(String id, String name, DmnLiteralExpression literalExpression) {
        addDecision(id, new DmnDefaultDecision(this, id, name, literalExpression));
    }

    /**
     * Links the decisions that own the two tables.
     */
    public void linkDecisionTables(DmnDecisionTable parentDecision, DmnDecisionTable subdecision) {
        linkDecisions(parentDecision.getDecision().getId(), subdecision.getDecision().getId());

    }

    void setGraph(DmnDecisionRequirementsGraph graph) {
        this.graph = graph;
    }
    
    public void setId(String id) {
        this.id = id;
    }

	/**
	 * Prefixes the stored key with the diagram id: diagram "dg" and key "d1/out1" give
	 * "dg/d1/out1".
	 */
	public String getUniqueId(DmnItemDefinition itemDefinition) {
		return getId() + "/" + itemDefinitionToId.get(itemDefinition);
	}

	/**
	 * Inverse of getUniqueId: removes the first "diagramId/" prefix, so "dg/d1/out1" becomes
	 * "d1/out1". replaceFirst reads the diagram id as a regular expression.
	 */
	public DmnItemDefinition resolveUniqueId(String uId) {
		
		return itemDefinitions.get(uId.replaceFirst(getId() + "\\/", ""));
	}

    /**
     * A decision wins over input data with the same id; an unknown id gives null.
     */
    public DmnRequirement findRequirementById(String shapeId) {
        if(hasDecisionWithId(shapeId)) {
            return getDecisionById(shapeId);
        } else if(hasInputDataWithId(shapeId)) {
            return getInputDataById(shapeId);
        }
        
        return null;
    }
    /**
     * Same lookup as findRequirementById, but an unknown id throws instead of returning null.
     */
    public DmnRequirement getRequirementById(String shapeId) {
        DmnRequirement result = findRequirementById(shapeId);
        
        if (result == null) {
            throw new IllegalStateException("model contains invalid reference expression to shape: " + shapeId);
        }
        
        return result;
    }
    
    /**
     * Linear scan over a fresh copy of the input data values.
     */
    public DmnInputData getInputDataById(String shapeId) {
        for (DmnInputData inputData : getAllInputData()) {
            if (inputData.getId().equals(shapeId)) {
                return inputData;
            }
        }
        return null;
    }

    /**
     * Union of direct subdecisions and direct input data; nothing beyond one level is included.
     */
    public Set<DmnRequirement> getRequirements(DmnDecision decision) {
        Set<DmnRequirement> requirementsResult = new HashSet<>();

        requirementsResult.addAll(getDirectSubdecisions(decision));
        requirementsResult.addAll(getDirectInputData(decision));

        return requirementsResult;
    }

    public List<DmnInputData> getDirectInputData(DmnDecision decision) {
        List<String> inputDataItemIds = allInputDataForDecision.get(decision.getId());
        return collectInputData(inputDataItemIds);
    }
    
    /**
     * A null id collection, meaning the decision has no entry, gives an empty list.
     */
    private List<DmnInputData> collectInputData(Collection<String> inputDataItemIds) {
        if(inputDataItemIds == null) {
            return new ArrayList<DmnInputData>();
        }
        
        List<DmnInputData> result = new ArrayList<>();
        
        for (String itemId : inputDataItemIds) {
            result.add(allInputData.get(itemId));
        }
        
        return result;
    }

    /**
     * The decision's own input data plus that of all its subdecisions at every level, with
     * duplicates removed.
     */
    public Set<DmnInputData> getAllInputDataOfSubtree(DmnDefaultDecision decision) {
        Set<DmnInputData> result = new HashSet<>(decision.getDirectInputData());

        for (DmnDefaultDecision subdecision : SetUtils.emptyIfNull(decision.getAllLevelSubdecisions())) {
            result.addAll(subdecision.getDirectInputData());
        }

        return result;
    }

    /**
     * Starts the walk with an empty processed set and lets the decision drive it.
     */
    public Set<DmnInputData> gatherRequiredInputData(DmnDecision decision) {
        Set<DmnDecision> processed = new HashSet<>();
        return decision.gatherRequiredInputData(processed);
    }
    
    /**
     * Direct input data plus whatever each direct subdecision gathers. The same processed set is
     * passed down the recursion.
     */
    public Set<DmnInputData> gatherRequiredInputData(DmnDecision decision, Set<DmnDecision> processed) {
        Set<DmnInputData> result = new HashSet<>(getDirectInputData(decision));

        for (DmnDecision subdecision : SetUtils.emptyIfNull(getDirectSubdecisions(decision))) {
            result.addAll(subdecision.gatherRequiredInputData(processed));
        }

        return result;
    }

    public Set<DmnInputData> getAllInputData() {
        return new HashSet<>(allInputData.values());
    }

    public Map<String, DmnMultiInstanceDecision> getMultiInstanceDecisions() {
        return multiInsDecisions;
    }

    /**
     * Rebuilt on every call. On an id clash a later map overwrites an earlier one, so
     * multi-instance beats link and link beats default.
     */
    private Map<String, DmnDecision> getAllDecisionsMap() {
        Map<String, DmnDecision> result = new HashMap<>();
        result.putAll(decisions);
        result.putAll(linkingDecisions);
        result.putAll(multiInsDecisions);

        return result;
    }

    /**
     * Inner ids that are not default decisions are taken from the multi-instance map.
     */
    private Map<String, DmnDecision> getInnerDecisionsMap(String containerShapeId) {
        Map<String, DmnDecision> result = new HashMap<>();

        Set<String> innerDecisionIds = midDecisions.get(containerShapeId);
        for (String innerDecisionId : innerDecisionIds) {
            if (decisions.containsKey(innerDecisionId)) {
                result.put(innerDecisionId, decisions.get(innerDecisionId));
            } else {
                result.put(innerDecisionId, multiInsDecisions.get(innerDecisionId));
            }
        }

        return result;
    }

    /**
     * For a null container, returns every decision id minus those listed inside any multi-instance
     * decision. Otherwise returns that container's inner ids. Only the default and multi-instance
     * maps are searched; any other id is logged and left out of the result.
     */
    public Map<String, DmnDecision> getChildDecisionsMap(String containerShapeId) {
        Set<String> allDecisionsCache = new HashSet<>();

        if (containerShapeId == null) {
            allDecisionsCache.addAll(decisions.keySet());
            allDecisionsCache.addAll(linkingDecisions.keySet());
            allDecisionsCache.addAll(multiInsDecisions.keySet());

            for (Set<String> idsToRemove : midDecisions.values()) {
                allDecisionsCache.removeAll(idsToRemove);
            }

        } else {
            allDecisionsCache = midDecisions.get(containerShapeId);
        }

        Map<String, DmnDecision> result = new HashMap<>();
        for (String decisionId : allDecisionsCache) {
            if (decisions.containsKey(decisionId)) {
                result.put(decisionId, decisions.get(decisionId));
            } else if (multiInsDecisions.containsKey(decisionId)) {
                result.put(decisionId, multiInsDecisions.get(decisionId));
            } else {
                LOGGER.warn("Tried to collect all decisions in parent: " + containerShapeId + " but did not find " + decisionId);
            }
        }

        return result;
    }

    public Collection<DmnDecision> getInnerDecisions(String multiInstanceDecisionId) {
        return getInnerDecisionsMap(multiInstanceDecisionId).values();
    }

    /**
     * Concatenated list in the order default, link, multi-instance; it is not deduplicated.
     */
    @Override
    public Collection<DmnDecision> getAllDecisions() {
        List<DmnDecision> result = new ArrayList<>();

        result.addAll(decisions.values());
        result.addAll(linkingDecisions.values());
        result.addAll(multiInsDecisions.values());

        return result;
    }

    @Override
    public Collection<DmnDecision> getChildDecisions() {
        return getChildDecisionsMap(null).values();
    }

    @Override
    public DmnDecision getDecisionById(String id) {
        return getAllDecisionsMap().get(id);
    }

    /**
     * Throws when the id names a multi-instance decision.
     */
    public DmnDefaultDecision getSimpleDecisionById(String id) {
        DmnDecision decision = getAllDecisionsMap().get(id);
        if(decision.isMultiInstanceDecision()) {
            throw new IllegalStateException("The provided resourceId references a multi instance decision,"
                    + "while a simple decision was requested");
        } else {
            return (DmnDefaultDecision) decision;            
        }
    }

    public boolean hasDecisionWithId(String id) {
        return getAllDecisionsMap().containsKey(id);
    }

    public boolean hasInputDataWithId(String id) {
        return allInputData.containsKey(id);
    }

    /**
     * Unlike getDecisionByName, this matches decisions of every kind, multi-instance and link
     * included.
     */
    @Override
    public DmnDecision findDecisionByName(String name) {
        if (name == null) {
            return null;
        }

        for (DmnDecision decision : getAllDecisions()) {
            if (decision.getName().equals(name)) {
                return decision;
            }
        }

        return null;
    }

    /**
     * Relies on each decision's own top-level flag, such as one set through beTopLevelDecision.
     */
    @Override
    public List<DmnDecision> gatherTopLevelDecisions() {
        ArrayList<DmnDecision> result = new ArrayList<>();

        for (DmnDecision decision : getAllDecisions()) {
            if (decision.isTopLevelDecision()) {
                result.add(decision);
            }
        }

        return result;
    }

    /**
     * @see #gatherTopLevelDecisions() includes multi instance decisions too
     */
    public List<DmnDefaultDecision> getTopLevelDecisions() {
        // Top-level decisions minus multi-instance ones, each fetched again by id before the cast.
        ArrayList<DmnDefaultDecision> result = new ArrayList<>();

        for (DmnDecision decision : gatherTopLevelDecisions()) {
            if(decision.isMultiInstanceDecision()){
                continue;
            }
            result.add((DmnDefaultDecision) getDecisionById(decision.getId()));
        }

        return result;
    }

    /**
     * Get the subtree of decisions based on the transitive subdecision relation.
     * Might include multi instance nodes.
     */
    public Set<DmnDecision> gatherSubdecisionsOfSubtree(DmnDecision dmnDecision) {
        // Breadth-first worklist; removing processed nodes after each expansion makes shared paths
        // and cycles terminate. With A→B→A, starting at A, the result is {B, A}. When A is
        // expanded, B is dropped as already processed, so a cycle can put the start decision into
        // its own subtree.
        Set<DmnDecision> result = new HashSet<>();
        List<DmnDecision> decisionsToProcess = new ArrayList<>();
        Set<DmnDecision> alreadyProcessed = new HashSet<>();
        
        result.addAll(getDirectSubdecisions(dmnDecision));
        decisionsToProcess.addAll(result);

        while (!decisionsToProcess.isEmpty()) {
            DmnDecision next = decisionsToProcess.remove(0);
            alreadyProcessed.add(next);
            Set<DmnDecision> subdecisions = getDirectSubdecisions(next);

            decisionsToProcess.addAll(subdecisions);
            decisionsToProcess.removeAll(alreadyProcessed);

            result.addAll(subdecisions);
        }

        return result;
    }

    /**
     * Each linked id is resolved through the merged decision map; with no links the result is
     * empty.
     */
    public Set<DmnDecision> getDirectSubdecisions(DmnDecision dmnDecision) {
        Set<DmnDecision> result = new HashSet<>();

        for (String id : SetUtils.emptyIfNull(subdecisionLinks.get(dmnDecision.getId()))) {
            result.add(getDecisionById(id));
        }

        return result;
    }

    @Override
    public List<DmnMultiInstanceDecision> gatherMultiInstanceDecisions() {
        List<DmnMultiInstanceDecision> result = new ArrayList<>();
        result.addAll(multiInsDecisions.values());
        return result;
    }

    /**
     * Routing by kind: the multi-instance flag is checked first, then the link class, and
     * everything else is stored as a default decision.
     */
    protected final void addDiagramLevelDecision(DmnDecision decision) {
        if (decision.isMultiInstanceDecision()) {
            multiInsDecisions.put(decision.getId(), (DmnMultiInstanceDecision) decision);
        } else {
            if(decision instanceof DmnLinkDecision) {
                linkingDecisions.put(decision.getId(), (DmnLinkDecision) decision);                
            } else {                
                decisions.put(decision.getId(), (DmnDefaultDecision) decision);
            }
        }
    }

    /**
     * Set semantics store the same parent and subdecision pair only once.
     */
    final void linkDecisions(String decisionId, String subdecisionId) {
        this.subdecisionLinks.putToCorrectSet(decisionId, subdecisionId);
    }

    /**
     * Marks each listed decision as top level; every id must name an existing decision.
     */
    @Deprecated
    public void setTopLevelDecisions(Set<String> decisions) {
        for (String decisionId : SetUtils.emptyIfNull(decisions)) {
            getDecisionById(decisionId).beTopLevelDecision();
        }
    }

    @Deprecated
    public void setAllInputData(Map<String, DmnInputData> allInputData) {
        this.allInputData = allInputData;
    }

    /**
     * Replaces the current content. Each key gets its own new list copied from its set, so
     * clearing the reused scratch list does not affect the stored lists.
     */
    public void setIncomingInputDataPerDecision(MapOfSets<String, String> allInputDataForDecision) {
        this.allInputDataForDecision.clear();

        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : allInputDataForDecision.entrySet()) {
            list.addAll(e.getValue());
            this.allInputDataForDecision.put(e.getKey(), new ArrayList<>(list));
            list.clear();
        }
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
