/*
 * An item definition that stands in for another definition in the diagram, found by its glossary
 * id and an optional path into it. Almost every type query (data type, allowed values, kind,
 * description, unique name) resolves the target through the diagram on each call and delegates to
 * it. Only the list flag, the glossary id, the path and the variable name are kept locally. The
 * diagram comes in through an accessor that Jackson injects under the key "diagramAccessor".
 */
package com.zenvolor.dmn.itemdefinitions;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnDiagramBuildUpException;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.accessors.DiagramInjectedAccessor;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.util.formatting.GlossaryLinkUtil;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName("glossary")
public class DmnGlossaryLinkItemDefinition extends DmnItemDefinition {
  
  @JsonIgnore
  private DiagramInjectedAccessor diagramAcc;
  
  private String glossaryLink; //note: this is a glossary id
  private List<String> pathElements;
  private String variableName; // optional name that is different from the item definition name
  
  DmnGlossaryLinkItemDefinition(){}
  
  @JsonCreator
  public DmnGlossaryLinkItemDefinition(@JacksonInject("diagramAccessor") DiagramInjectedAccessor dmnDiagramAccessor) {
    this.diagramAcc = dmnDiagramAccessor;
  }
  
  public void setPathElements(List<String> pathElements) {
    this.pathElements = pathElements;
  }
  
  /**
   * Creates and keeps an empty list on first access, so callers can add path elements directly.
   */
  public List<String> getPathElements() {
    if(pathElements==null) {
      pathElements = new ArrayList<String>();
    }
    return pathElements;
  }
  
  public DmnGlossaryLinkItemDefinition(DmnDiagram diagram, String glossaryLink) {
    this(diagram, glossaryLink, null, false);
  }
  
  public DmnGlossaryLinkItemDefinition(DmnDiagram diagram, String glossaryLink, String variableName, boolean isList) {
    this(new DiagramInjectedAccessor(diagram));
    this.glossaryLink = glossaryLink;
    // Goes through the overriding setName, so the name is also stored as variableName.
    setName(variableName);
    setIsList(isList);
  }

  /**
   * The copy uses the same pathElements list object as the original, so changes through either one
   * affect both.
   */
  public DmnGlossaryLinkItemDefinition(DmnGlossaryLinkItemDefinition other) {
    super(other);
    this.diagramAcc = other.diagramAcc;
    this.glossaryLink = other.glossaryLink;
    this.pathElements = other.pathElements;
    this.setName(other.variableName);
  }

  @Override
  public void setName(String name) {
    // Keeps the base name and variableName in step. getName, however, returns the linked
    // definition's name.
    super.setName(name);
    this.variableName = name;
  }
  
  @Override
  public String getVariableName() {
    // With no variable name set, this returns the linked definition's name.
    return variableName != null ? variableName : getName(); 
  }

  public void setGlossaryLink(String value) {
    // Only this setter adds the glossary prefix. The constructor that takes a glossaryLink stores
    // it as given.
    value = GlossaryLinkUtil.addGlossaryPrefixIfMissing(value);
    this.glossaryLink = value;
  }
  
  @Override
  public String getGlossaryLink() {
    return glossaryLink;
  }
  
  @Override
  public LiteralDataType getDataType() {
    return getLinkedDefinition().getDataType();
  }
  
  @Override
  public List<DmnExpression> getAllowedValues() {
    return getLinkedDefinition().getAllowedValues();
  }
  
  /**
   * Nothing is cached, so every delegating method repeats this lookup. A missing id throws
   * DmnDiagramBuildUpException.
   */
  private DmnItemDefinition getLinkedDefinition() {
    DmnItemDefinition type = getDiagram().getItemDefinitionUnresolved(glossaryLink);
    if (type == null) {
      throw new DmnDiagramBuildUpException("Item definition does not exist with id " + glossaryLink);
    }
    if(getPathElements().isEmpty()) {
      return type;
    } else {
      // Takes the definition for the last path element. For the path [address, city], index 1 is
      // returned.
      List<DmnItemDefinition> pathTypes = type.resolvePathAndGetItemDefinitions(getPathElements());
      return pathTypes.get(getPathElements().size() - 1);
    }
  }

  private DmnDiagram getDiagram() {
    return diagramAcc.getDiagram();
  }
  
  @Override
  public DmnComplexItemDefinition asComplexDefinition() {
    return getLinkedDefinition().asComplexDefinition();
  }

  @Override
  public DmnEnumItemDefinition asEnumItemDefinition() {
    return getLinkedDefinition().asEnumItemDefinition();
  }

  @Override
  public DmnHierarchyItemDefinition asHierarchyDefinition() {
    return getLinkedDefinition().asHierarchyDefinition();
  }

  @Override
  public DmnNumberItemDefinition asNumberDefinition() {
    return getLinkedDefinition().asNumberDefinition();
  }

  @Override
  public boolean isList() {
    return super.isList();
  }

  @Override
  public boolean isIgnoreCase() {
    return getLinkedDefinition().isIgnoreCase();
  }

  @Override
  public boolean isEnum() {
    return getLinkedDefinition().isEnum();
  }

  @Override
  public boolean isHierarchy() {
    return getLinkedDefinition().isHierarchy();
  }

  @Override
  public boolean isComplex() {
    return getLinkedDefinition().isComplex();
  }

  @Override
  public boolean isNumberDefinition() {
    return getLinkedDefinition().isNumberDefinition();
  }

  @Override
  public boolean isGlossaryDefinition() {
    return true;
  }
  
  @Override
  public String getName() {
    return getGlossaryItemName();
  }
  
  public String getUnresolvedName() {
    return getVariableName();
  }
  
  public String getGlossaryItemName() {
    return getLinkedDefinition().getName();
  }

  @Override
  public String getDescription() {
    return getLinkedDefinition().getDescription();
  }

  @Override
  public DmnItemDefinition getUniqueTypeDefinition() {
    return getLinkedDefinition();
  }

  @Override
  public String getUniqueName() {
    return getLinkedDefinition().getUniqueName();
  }

  /**
   * Renames the linked definition itself, so every link to it sees the new unique name.
   */
  @Override
  public void setUniqueName(String name) {
    getLinkedDefinition().setUniqueName(name);
  }
  
  @Override
  public String toString() {
    return "DmnGlossaryLinkItemDefinition [glossaryLink=" + glossaryLink + ", name=" + getName() + "]";
  }
  
  @Override
  public DmnGlossaryLinkItemDefinition copy() {
    return new DmnGlossaryLinkItemDefinition(this);
  }
  
}
