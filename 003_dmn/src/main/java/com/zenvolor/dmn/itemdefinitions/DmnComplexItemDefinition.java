/*
 * Models a structured type as a list of named relations, each pointing to its own item definition.
 * getItemDefinition walks a path through these relations, moving into nested complex definitions,
 * and returns the definition the path ends on.
 */
package com.zenvolor.dmn.itemdefinitions;

import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.util.collections.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

public class DmnComplexItemDefinition {

  private Map<String, DmnComplexRelation> relationsMap = new HashMap<>();
  private DmnItemDefinition itemDefinition;
  private List<DmnComplexRelation> relations;

  public DmnComplexItemDefinition(DmnItemDefinition itemDefinition, List<DmnComplexRelation> relations) {
    this.itemDefinition = itemDefinition;
    // A null relations list is stored as an empty list, so the lookups never iterate null.
    this.relations = ListUtils.emptyIfNull(relations);
    for (DmnComplexRelation relation : ListUtils.emptyIfNull(relations)) {
      relationsMap.put(relation.getRelationId(), relation);
    }
  }

  public DmnItemDefinition getItemDefinition(List<String> pathElements) {
    if (CollectionUtil.isEmpty(pathElements)) {
      return this.itemDefinition;
    }
    // Takes elements off the caller's list as it recurses. After the call, the list holds whatever
    // came after the first non-complex definition that was reached. For the path [address,
    // street], address is resolved here and [street] is passed to address's definition.
    String firstPathElement = pathElements.remove(0);
    DmnComplexRelation dmnComplexRelation = getRelation(firstPathElement);
    if (dmnComplexRelation == null) {
      return null;
    }
    DmnItemDefinition loadedItemDef = dmnComplexRelation.getItemDefinition();
    // The walk stops at the first definition that is not complex, even if path elements are left.
    if (loadedItemDef.isComplex()) {
      return loadedItemDef.asComplexDefinition().getItemDefinition(pathElements);
    } else {
      return loadedItemDef;
    }
  }

  public List<DmnComplexRelation> getRelations() {
    return relations;
  }
  /**
   * Throws IllegalStateException when the id is unknown. findRelation returns null in that case
   * instead.
   */
  public DmnComplexRelation getRelation(String relationId) {
    DmnComplexRelation result = findRelation(relationId);
    if (result == null) {
      throw new IllegalStateException();
    }
    return result;
  }

  /** can return null */
  public DmnComplexRelation findRelation(String relationId) {
    // Linear scan in list order, so the first relation with a matching id wins.
    for (DmnComplexRelation relation : this.relations) {
      if (relation.getRelationId().equals(relationId)) {
        return relation;
      }
    }
    return null;
  }

}
