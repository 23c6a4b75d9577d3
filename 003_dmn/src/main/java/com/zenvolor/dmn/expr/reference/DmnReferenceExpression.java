/*
 * Represents an expression that points at a requirement shape in a diagram by shapeId, optionally
 * walking pathElements into that requirement's item definitions. The diagram comes through a
 * DiagramInjectedAccessor, which Jackson injects under the name "diagramAccessor" or which the
 * diagram constructors create. Lookups go from the diagram to the requirement by shapeId, then
 * along the path. asText builds a dotted name once and caches it, and inferItemDefinition derives
 * the expression's type from the same chain.
 */
package com.zenvolor.dmn.expr.reference;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.accessors.DiagramInjectedAccessor;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.DmnMultiInstanceDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnUndefinedItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@JsonTypeName("reference")
public class DmnReferenceExpression extends DmnExpression {

  private List<String> pathElements = new ArrayList<>();
  private String shapeId;
  @JsonIgnore
  private String asText = null;
  @JsonIgnore
  private DiagramInjectedAccessor diagramAccessor;
  
  /**
   * Back link to the enclosing multi-instance decision; Jackson skips it when writing and restores
   * it from the matching managed reference when reading.
   */
  @JsonBackReference("decision")
  DmnMultiInstanceDecision midParent;

  /**
   * Jackson builds instances through this constructor, supplying the injectable value registered
   * as "diagramAccessor"; the remaining fields are set afterwards.
   */
  @JsonCreator
  public DmnReferenceExpression(@JacksonInject("diagramAccessor") DiagramInjectedAccessor diagramAcc) {
    this.diagramAccessor = diagramAcc;
  }

  @Override
  public String asText() {
    if (asText == null) {
      DmnRequirement requirement = findRequirement();
      if (requirement != null) {
        // The requirement is non-null here, so the resolver returns the requirement's list rather
        // than the immutable empty list, and add(0, ...) needs that list to be modifiable.
        // Example: unique name "Loan" with resolved names [amount, currency] gives
        // "Loan.amount.currency".
        List<String> path = resolvePathAndGetNames();
        path.add(0, requirement.getUniqueName());
        asText = StringUtils.join(path, ".");
      } else {
        asText = "unresolvable requirement";
      }
    }
    return asText;
  }

  public DmnReferenceExpression(DmnDiagram diagram, String shapeId) {
    // Stores a null path, which getPathElements later replaces with an empty list; code that reads
    // the field directly still sees null.
    this(diagram, shapeId, null);
  }

  public DmnReferenceExpression(DmnDiagram diagram, String shapeId, List<String> pathElements) {
    this(new DiagramInjectedAccessor(diagram));
    this.shapeId = shapeId;
    this.pathElements = pathElements;
  }

  public DmnRequirement findRequirement() {
    DmnDiagram diagram = getDiagram();
    // Returns null when no diagram is available; otherwise it returns whatever the diagram's
    // lookup by shapeId gives.
    if (diagram != null) {
      return getDiagram().findRequirementById(getShapeId());
    } else {
      return null;
    }
  }

  /**
   * Resolves the path elements along existing item definitions.
   */
  public List<String> resolvePathAndGetNames() {
    DmnRequirement requirement = findRequirement();
    if (requirement != null) {
      return requirement.resolvePathAndGetNames(getPathElements());
    } else {
      return Collections.emptyList();
    }
  }
  
  public List<DmnItemDefinition> resolvePathAndGetItemDefinitions() {
    DmnRequirement requirement = findRequirement();
    if (requirement != null) {
      // Reads the field rather than getPathElements, so a null path is passed on as null instead
      // of as an empty list.
      return requirement.resolvePathAndGetItemDefinitions(pathElements);
    } else {
      return Collections.emptyList();
    }
  }

  public List<DmnItemDefinition> getItemDefinitionsFromComplexRootType() {
    // Unlike findRequirement, this needs a diagram to be present.
    return getDiagram().getAllItemDefinitionsAlongComplexPath(getShapeId(), getPathElements());
  }

  public String getShapeId() {
    return shapeId;
  }

  public void setShapeId(String shapeId) {
    this.shapeId = shapeId;
  }

  @Override
  public String toString() {
    return "reference [shapeId=" + shapeId + " pathElements=" + pathElements + "]";
  }

  @Override
  public <T> T accept(ExpressionVisitor<T> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public <T> T accept(DmnVisitor visitor) {
    return visitor.visit(this);
  }

  public List<String> getPathElements() {
    // Replaces a null path with an empty list, so this getter never returns null.
    if (pathElements == null) {
      pathElements = new ArrayList<>();
    }
    return pathElements;
  }

  public void setPathElements(List<String> pathElements) {
    this.pathElements = pathElements;
  }

  public DmnDiagram getDiagram() {
    return diagramAccessor.getDiagram();
  }

  public DmnDecisionTable getReferencedDecisionTable() {
    DmnDecision decision = getDiagram().getDecisionById(getShapeId());
    // Falls back to the enclosing clause's table when the shape is not a decision or is a
    // multi-instance decision.
    if (decision == null || decision.isMultiInstanceDecision()) {
      DmnClause dmnClause = getClause();
      if (dmnClause != null && dmnClause.getDecisionTable() != null) {
        return getClause().getDecisionTable();
      }
      return null;
    }

    // Treats every decision that is not multi-instance as a DmnDefaultDecision.
    DmnDefaultDecision dmnDecision = (DmnDefaultDecision) decision;
    if (dmnDecision.hasDecisionTable()) {
      return dmnDecision.getDecisionTable();
    }
    return null;
  }

  public void updateIds(String id, String... definitionIds) {
    this.shapeId = id;
    // Arrays.asList gives a fixed-size list, so elements can be replaced but not added or removed.
    // For example, updateIds("s1", "d1", "d2") sets shapeId s1 and path [d1, d2].
    this.pathElements = Arrays.asList(definitionIds);
  }

  @Override
  public boolean isReference() {
    return true;
  }

  @Override
  public DmnItemDefinition inferItemDefinition() {
    DmnRequirement requirement = getDiagram().findRequirementById(getShapeId());
    if (requirement == null) {
      // An unknown shapeId yields an undefined type instead of null.
      return new DmnUndefinedItemDefinition();
    }
    
    DmnItemDefinition requirementType = requirement.getRequirementItemDefinition();
    if (getPathElements().isEmpty()) {
      return requirementType;
    }

    List<DmnItemDefinition> typesAlongThePath = 
            requirementType.resolvePathAndGetItemDefinitions(getPathElements());
    // The last definition along the path is the type of the final element. For path [customer,
    // age], this is the type of age; the code assumes a non-empty list.
    DmnItemDefinition result = typesAlongThePath.get(typesAlongThePath.size() - 1);

    /*
       A referenced decision table may return a list of results. If the requirement type is a list,
       the inferred result is marked as a list as well.
     */
    boolean isDecisionTable = false;
    if (requirement instanceof DmnDefaultDecision) {
      DmnDefaultDecision decision = (DmnDefaultDecision) requirement;
      if (decision.hasDecisionTable()) {
        isDecisionTable = true;
      }
    }
    // Copies before setting the flag so the shared definition returned by the resolver stays
    // unchanged.
    if (isDecisionTable && requirementType.isList()) {
      result = result.copy();
      result.setIsList(true);
      return result;
    }

    return result;
  }

}
