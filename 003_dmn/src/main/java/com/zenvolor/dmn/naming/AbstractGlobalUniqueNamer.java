/*
 * Assigns unique names to DMN decisions, input data item definitions, complex type relations and
 * decision table output clauses across every diagram in allDiagrams. computeAndSetUniqueNames runs
 * the steps in a fixed order. It collects elements per diagram in sorted order, then names types
 * and decisions from one shared list of taken names. Next it gives input data item definitions
 * variable names, then names output clauses, and finally copies variable names onto input data
 * requirements. globallyReservedNames must be set before that call, and the collected lists are
 * never cleared, so a second call appends everything again.
 */
package com.zenvolor.dmn.naming;

import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.decision.logic.DmnLiteralExpression;
import com.zenvolor.dmn.itemdefinitions.DmnComplexItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.formatting.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the general interface to rename all decisions and input
 * data as well as their item definitions first across resources and second
 * within resources recursively.
 */
public abstract class AbstractGlobalUniqueNamer {
    /**
     * Names are handed out first come, first served, so the order of this list decides which
     * element keeps an unsuffixed name.
     */
    protected List<DmnDiagram> allDiagrams = new ArrayList<>();
    /**
     * Names that no type, decision, output clause variable or input data variable may take; each
     * naming step copies them into its own taken list.
     */
    protected List<String> globallyReservedNames;

    private List<DmnDecision> allDecisions = new ArrayList<>();
    private List<DmnItemDefinition> allInputDataItemDefinitions = new ArrayList<>();
    /**
     * Maps a type definition id to the first definition that received a name, so later definitions
     * resolving to the same id reuse that name instead of getting a suffixed one.
     */
    private Map<String, DmnItemDefinition> allUniqueTypeDefinitionMap = new HashMap<>();
    /**
     * Shared by type names, decision names and the types of multi-clause output tables, so none of
     * these can collide with each other.
     */
    private List<String> takenTypeNames = new ArrayList<>();
    private List<DmnInputData> allInputData = new ArrayList<>();

    private void addReservedNamesToTakenNames(List<String> takenNames) {
        takenNames.addAll(globallyReservedNames);
    }

    /**
     * Returns proposedName if it is free, otherwise appends 2, 3, … until free, and records the
     * result. For example, with "order" and "order2" taken, proposing "order" yields "order3". The
     * suffix restarts at 2 on every call.
     */
    private String createAndRecordUniqueTypeName(List<String> takenNames, String proposedName) {
        int lowestTypeNameSuffix = 2;
        String resultCandidate = proposedName;
        while (takenNames.contains(resultCandidate)) {
            resultCandidate = proposedName + lowestTypeNameSuffix;
            lowestTypeNameSuffix++;
        }

        takenNames.add(resultCandidate);
        return resultCandidate;
    }

    /**
     * Sorts in place with IdentifiableComparator, which fixes the order in which names are handed
     * out.
     */
    protected void sortDiagrams(List<DmnDiagram> diagrams) {
        Collections.sort(diagrams, new IdentifiableComparator());
    }

    /**
     * Order matters: output clause naming reads decision unique names and
     * allUniqueTypeDefinitionMap filled by ensureUniqueTypeNames, and the sync step reads the
     * unique variable names set by the two steps before it.
     */
    public void computeAndSetUniqueNames() {
      collectDecisionsAndInputDataItemDefinitions();
      ensureUniqueTypeNames();
      ensureUniqueInputDataVariableNames();
      ensureUniqueTypeAndVariableNamesForOutputClauses();
      syncInputDataNamesWithUniqueVariableNames();
    }

    private void collectDecisionsAndInputDataItemDefinitions() {
        for (DmnDiagram diagram : allDiagrams) {
            // Copied into a new list so it can be sorted without reordering the diagram's own
            // collection.
            List<DmnDecision> decisions = new ArrayList<>(diagram.getAllDecisions());
            Collections.sort(decisions, new IdentifiableComparator());
            allDecisions.addAll(decisions);
      
            List<DmnInputData> inputData = new ArrayList<>(diagram.getAllInputData());
            Collections.sort(inputData, new IdentifiableComparator());
            allInputData.addAll(inputData);

            // A set, so an item definition reached directly, through a relation, or as a literal
            // expression return type is listed once per diagram; the same definition can still
            // appear once for each diagram.
            Set<DmnItemDefinition> itemDefinitions = new HashSet<>(diagram.getInputDataItemDefinitions());
            collectComplexDefinitionsAndChildren(itemDefinitions);
            addComplexTypesFromLiterationExpressions(decisions, itemDefinitions);
            List<DmnItemDefinition> sortedItemDefinitionList = new ArrayList<>(itemDefinitions);
            Collections.sort(sortedItemDefinitionList, new IdentifiableComparator());
            allInputDataItemDefinitions.addAll(sortedItemDefinitionList);
        }
    }

    /**
     * Adds the complex return type of each default decision whose logic is a FEEL literal
     * expression; decisions failing any check are skipped.
     */
    private void addComplexTypesFromLiterationExpressions(List<DmnDecision> decisions, Set<DmnItemDefinition> itemDefinitions) {
      for(DmnDecision decision : decisions) {
        if(!decision.hasDecisionLogic() || !(decision instanceof DmnDefaultDecision)) {
          continue;
        }
        DmnDefaultDecision defaultDecision = (DmnDefaultDecision) decision;
        if(!defaultDecision.hasLiteralExpression()) {
          continue;
        }
        // The cast relies on hasLiteralExpression having confirmed the logic kind.
        DmnLiteralExpression literalExpression = (DmnLiteralExpression) defaultDecision.getDecisionLogic();
        if(!literalExpression.isFeelExpression()) {
          continue;
        }
        DmnItemDefinition returnType = defaultDecision.getRequirementItemDefinition();
        if(returnType.isComplex()) {
          itemDefinitions.add(returnType);
        }
      }
    }

    /**
     * Recursively adds the item definitions of all relations of complex
     * definitions to the given set.
     * 
     * @param itemDefinitions A set of item definitions that may be complex
     */
    private void collectComplexDefinitionsAndChildren(Set<DmnItemDefinition> itemDefinitions) {
        // Iterates over a copy because the set itself grows inside the loop. Each complex
        // definition's relation types go into a fresh set, which the recursive call expands with
        // their own children before it is merged back.
        List<DmnItemDefinition> immutableCopyList = new ArrayList<>(itemDefinitions);
        for (DmnItemDefinition itemDefinition : immutableCopyList) {     
            Set<DmnItemDefinition> allComplexDefinitionsAndChildren = new HashSet<>();
            if(itemDefinition.isComplex()) {
              Collection<DmnComplexRelation> relations = itemDefinition.asComplexDefinition().getRelations();
              for (DmnComplexRelation relation : relations) {
                allComplexDefinitionsAndChildren.add(relation.getItemDefinition());
              }
              collectComplexDefinitionsAndChildren(allComplexDefinitionsAndChildren);
            }
            itemDefinitions.addAll(allComplexDefinitionsAndChildren);
        }
    }

    private void ensureUniqueTypeNames() {
        addReservedNamesToTakenNames(takenTypeNames);
        
        // First we make sure that each general type definition gets a unique name
        for(DmnItemDefinition def : allInputDataItemDefinitions) {
          // Several item definitions may resolve to one type definition, so naming is keyed on the
          // resolved definition's id.
          DmnItemDefinition typeDef = def.getUniqueTypeDefinition();
          String id = typeDef.getId();
          if(allUniqueTypeDefinitionMap.containsKey(id)) {
            // Reuse the name already assigned to a type definition with this id
            String uniqueName = allUniqueTypeDefinitionMap.get(id).getUniqueName();
            typeDef.setUniqueName(uniqueName);
          } else {
            // On a first occurrence the camel-cased name is claimed from takenTypeNames, so a
            // clash with a reserved name gets a suffix.
            String typeName = UniqueNamer.createCamelCaseName(typeDef.getName());
            String uniqueTypeName = createAndRecordUniqueTypeName(takenTypeNames, typeName);
            typeDef.setUniqueName(uniqueTypeName);
            allUniqueTypeDefinitionMap.put(id, typeDef);
          }
            // Now we will generate the unique relation names for all complex types
            if (typeDef.isComplex()) {
              DmnComplexItemDefinition complexDefinition = typeDef.asComplexDefinition();
              // Relation names only need to be unique within their own complex type, so each type
              // starts from an empty list without reserved names. A reused type gets the same
              // relation names again.
              List<String> takenRelationNames = new ArrayList<>();
              for(DmnComplexRelation relation : complexDefinition.getRelations()) {
                String proposedName = UniqueNamer.createCamelCaseName(relation.getTitle());
                String relationTitle= createAndRecordUniqueTypeName(takenRelationNames, proposedName);
                relation.setUniqueName(relationTitle);
              }
            }
        }
        
        // Finally we make sure that all decisions get unique names
        for (DmnDecision decision : allDecisions) {    
          // Decisions draw from takenTypeNames after all types, so a decision named like a type is
          // suffixed: type "loan" makes decision "loan" become "loan2".
          String decisionName = UniqueNamer.createCamelCaseName(decision.getName());
          if(StringUtil.isNullOrEmpty(decisionName)) {
            decisionName = "decision";
          }
          String uniqueDecisionName = createAndRecordUniqueTypeName(takenTypeNames, decisionName);
          decision.setUniqueName(uniqueDecisionName);
        }
    }

    private void ensureUniqueTypeAndVariableNamesForOutputClauses() {
        for (DmnDecision decision : allDecisions) {
            if (!(decision instanceof DmnDefaultDecision)) {
                continue;
            }
            DmnDefaultDecision defaultDecision = (DmnDefaultDecision) decision;
            // Only default decisions backed by a decision table have output clauses to name.
            if (!defaultDecision.isDefaultDecision() || !defaultDecision.hasDecisionTable()) {
                continue;
            }
            DmnDecisionTable decisionTable = defaultDecision.getDecisionTable();
  						
            // If there is only a single output clause it has the same type and variable name as the decision
            if(decisionTable.getOutputClauses().size() == 1) {
              DmnOutputClause outputClause = decisionTable.getOutputClauses().get(0);
              DmnItemDefinition clauseType = outputClause.getItemDefinition();
              // The single clause and its type take the decision's name directly, without
              // consulting allUniqueTypeDefinitionMap.
              outputClause.setUniqueName(decision.getUniqueName());
              clauseType.setUniqueName(decision.getUniqueName());
              clauseType.setUniqueVariableName(decision.getUniqueName());
            } else {
              List<String> takenClauseNames = new ArrayList<>();
              addReservedNamesToTakenNames(takenClauseNames);
              // Claiming the decision's own name keeps clause variables distinct from the
              // decision.
              takenClauseNames.add(decision.getUniqueName());
              int lowestClauseNameSuffix = 2;
              
              for(DmnOutputClause outputClause : decisionTable.getOutputClauses()) {
                // Multi-clause types are named like input data types: the name already registered
                // for the id is reused, otherwise a new one is claimed from takenTypeNames.
                DmnItemDefinition outputItemDef = outputClause.getItemDefinition().getUniqueTypeDefinition();
                String id = outputItemDef.getId();  
                if(allUniqueTypeDefinitionMap.containsKey(id)) {
                  String uniqueName = allUniqueTypeDefinitionMap.get(id).getUniqueName();
                  outputItemDef.setUniqueName(uniqueName);
                } else {
                  String typeName = UniqueNamer.createCamelCaseName(outputItemDef.getName());
                  String uniqueTypeName = createAndRecordUniqueTypeName(takenTypeNames, typeName);
                  outputItemDef.setUniqueName(uniqueTypeName);
                  allUniqueTypeDefinitionMap.put(id, outputItemDef);
                }
  
                // Derive the variable name of the clause from its name
                String variableName = UniqueNamer.createCamelCaseName(outputClause.getName());
                if(StringUtil.isNullOrEmpty(variableName)) {
                  variableName = "outputField";
                }
                // Suffixes are tried until a free name is found, and the
                // suffix counter is shared by all clauses of the table.
                String baseVariableName = variableName;
                // Because the counter is not reset per clause, names "amount", "amount", "amount",
                // "rate", "rate" become "amount", "amount2", "amount3", "rate", "rate4".
                while(takenClauseNames.contains(variableName)) {
                  variableName = baseVariableName + lowestClauseNameSuffix;
                  lowestClauseNameSuffix++;
                }
                takenClauseNames.add(variableName);
                outputClause.setUniqueName(variableName);
                outputItemDef.setUniqueVariableName(variableName);
              }
            }
            
            // Clears the table's cached item definition after its clauses and types were renamed.
            decisionTable = defaultDecision.getDecisionTable();
            decisionTable.resetCachedItemDefinition();
        }
    }
    
    /**
     * One list spans all diagrams, seeded with reserved names but separate from takenTypeNames, so
     * a variable name may equal a type name. The suffix counter is shared: "age", "age", "income",
     * "income" become "age", "age2", "income", "income3".
     */
    private void ensureUniqueInputDataVariableNames() {
        List<String> takenVariableNames = new ArrayList<>();
        addReservedNamesToTakenNames(takenVariableNames);
        int lowestVariableNameSuffix = 2;
        
        for(DmnItemDefinition itemDefinition : allInputDataItemDefinitions) { 
          // Naming starts from the definition's variable name; an empty camel-cased result falls
          // back to "inputData".
          String variableName = itemDefinition.getVariableName();
          String uniqueVariableName = UniqueNamer.createCamelCaseName(variableName);
          if(StringUtil.isNullOrEmpty(uniqueVariableName)) {
            uniqueVariableName = "inputData";
          }
          String baseVariableName = uniqueVariableName;
          while(takenVariableNames.contains(uniqueVariableName)) {
            uniqueVariableName = baseVariableName + lowestVariableNameSuffix;
            lowestVariableNameSuffix++;
          }
          takenVariableNames.add(uniqueVariableName);
          itemDefinition.setUniqueVariableName(uniqueVariableName);
        }
    }
    
    /**
     * Gathers the decisions and their direct requirements into a set, so an input data required by
     * several decisions is handled once. Input data take the unique variable name of their item
     * definition. Input data that no collected decision requires keep whatever unique name they
     * had.
     */
    private void syncInputDataNamesWithUniqueVariableNames() {        
        Set<DmnRequirement> allRequirements = new HashSet<>();
        
        allRequirements.addAll(allDecisions);
        for(DmnDecision decision : allDecisions) {
          allRequirements.addAll(decision.getRequirements());
        }
        
        for(DmnRequirement requirement : allRequirements) {
          if(requirement instanceof DmnInputData) {
            requirement.setUniqueName(requirement.getRequirementItemDefinition().getUniqueVariableName());
          }
        }

    }
}
