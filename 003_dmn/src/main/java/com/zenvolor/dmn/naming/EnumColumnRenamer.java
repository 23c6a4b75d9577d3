/*
 * Renames enum and hierarchy column types of a group of decision tables when their unique names
 * clash with the lower-case table names built from decision unique names. Each pass appends "Enum"
 * to clashing names and then runs a duplicate-renaming pass, repeating until no clash remains.
 */
package com.zenvolor.dmn.naming;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Renames enum and hierarchy clause columns of decision tables to resolve
 * conflicts with the table names derived from the decision names.
 */
public class EnumColumnRenamer {
    private Set<DmnItemDefinition> itemDefinitions;
    private List<DmnDecisionTable> decisionTables;
    private static final String SUFFIX_ENUM = "Enum";

    /**
     * Constructs an enum renamer for a list of dtables
     * 
     * @param tables list of dtables
     */
    public EnumColumnRenamer(List<DmnDecisionTable> tables) {
      // The list is kept by reference, so tables added to it before resolveDuplicationIssues runs
      // are included.
      decisionTables = tables;
      itemDefinitions = new HashSet<>();
    }

    /**
     * Resolves conflicts between enum column names and decision names within a
     * connected cluster.
     */
    public void resolveDuplicationIssues() {
        // Table names are computed once, before any renaming, from the decisions' current unique
        // names.
        List<String> tableNames = collectTableNames();
        collectEnumColumnsPerLinkedCluster();
        // Cycle renaming until no conflicts left
        while(enumColumnsConflictWithTableNames(tableNames)) {
          renameEnumColumnsToResolveConflictsWithDecisionNames(tableNames);
          makeEnumColumnsUniqueAmongEachOther();
        }
     }
    
    private void collectEnumColumnsPerLinkedCluster() {
        itemDefinitions = collectEnumColumns();    
    }

    private List<String> collectTableNames() {
        List<String> tableNames = new ArrayList<>();

        for (DmnDecisionTable table : decisionTables) {
          // Each decision contributes two entries; a decision named Loan gives loan_input and
          // loan_output.
          tableNames.add((table.getDecision().getUniqueName() + "_Input").toLowerCase());
          tableNames.add((table.getDecision().getUniqueName() + "_Output").toLowerCase());
        }
        
        return tableNames;
    }

    private Set<DmnItemDefinition> collectEnumColumns() {
        Set<DmnItemDefinition> allEnumColumns = new HashSet<>();

        for (DmnDecisionTable table : decisionTables) {
          for (DmnClause column : table.getAllClauses()) {
            DmnItemDefinition definition = column.getItemDefinition();
            // The set holds each enum or hierarchy definition once, even when several clauses
            // share it.
            if (definition.isEnum() || definition.isHierarchy()) {
              allEnumColumns.add(definition);
            }
          }
        }

        return allEnumColumns;
    }

    private void renameEnumColumnsToResolveConflictsWithDecisionNames(List<String> tableNames) {
        for (DmnItemDefinition itemDefinition : itemDefinitions) {
          if(tableContainsColumnName(tableNames, itemDefinition)) {
            // A column named Loan_Output lowercases to loan_output, clashes, and becomes
            // Loan_OutputEnum.
            itemDefinition.setUniqueName(itemDefinition.getUniqueName() + SUFFIX_ENUM);
          }
        }
    }
    
    private void makeEnumColumnsUniqueAmongEachOther() {
        UniqueNamer<DmnItemDefinition> namer = new UniqueNamer<>();
        namer.renameDuplicateDefinitions(itemDefinitions);
    }

    private boolean enumColumnsConflictWithTableNames(List<String> tableNames) {
        for (DmnItemDefinition column : itemDefinitions) {
          if(tableContainsColumnName(tableNames, column)) {
            return true;
          }
        }
        
        return false;
    }

    private boolean tableContainsColumnName(List<String> tableNames, DmnItemDefinition column) {
      // Lowercasing the column name lets it match the lower-case table names whatever its own
      // case.
      String typeNameForColumn = column.getUniqueName().toLowerCase();
      return tableNames.contains(typeNameForColumn) || tableNames.contains(column.getUniqueName());
    }
}
