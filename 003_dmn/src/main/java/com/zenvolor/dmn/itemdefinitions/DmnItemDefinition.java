/*
 * Describes the data type of a DMN value, such as a number, enum, hierarchy, complex or date type,
 * and is read and written as JSON through Jackson. Most JSON keys map to private annotated getters
 * and setters, several with lowercase aliases, which forward number, enum and hierarchy data into
 * contained sub-definitions. The type is resolved lazily: the first read refines the stored type
 * using the typedef and dateType strings and then freezes the result. The path methods walk chains
 * of complex relations and list either their names or their item definitions.
 */
package com.zenvolor.dmn.itemdefinitions;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.GlossaryLinkable;
import com.zenvolor.dmn.decision.logic.DmnLiteralExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.naming.UniquelyNamable;
import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.EnumUtil;
import com.zenvolor.util.Identifiable;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.json.StringifiedAndEscapedJsonArrayDeserializer;
import com.zenvolor.util.json.StringifiedAndEscapedJsonDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * An item definition can be used to define the data types used within a DMN definitions element.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "definitionType", defaultImpl = DmnItemDefinition.class)
@JsonSubTypes({
    // The definitionType property picks the subclass. When that property is absent, defaultImpl
    // makes Jackson create this base class.
    @JsonSubTypes.Type(DmnItemDefinition.class), @JsonSubTypes.Type(DmnGlossaryLinkItemDefinition.class), @JsonSubTypes.Type(DmnUndefinedItemDefinition.class)
})
@JsonTypeName("default")
public class DmnItemDefinition implements Identifiable, UniquelyNamable, GlossaryLinkable {
  /**
   * ITEMDEFINITION_TYPES - kinds of item definitions, written in lower case
   */
  public enum ItemDefinitonType {
    /**
     * toString gives the lowercase name, so GLOSSARY prints as "glossary".
     */
    GLOSSARY, DEFAULT, UNDEFINED;

    @Override
    public String toString() {
      return this.name().toLowerCase();
    }
  }

  // only one of the following two variables shall have a value
  @JsonBackReference(value = "outputClause")
  private DmnOutputClause          parentClause;
  // Both parent fields are back references, so Jackson skips them when writing JSON and fills them
  // from the matching managed reference when reading.
  @JsonBackReference(value = "literalExpression")
  private DmnLiteralExpression     parentLiteralExpression;

  // Not mapped as a field. The private getType and setType carry the "type" key instead, so
  // writing JSON triggers type resolution.
  @JsonIgnore
  protected LiteralDataType        type;
  private boolean                  isList                      = false;
  private boolean                  isGlobal                    = false;
  private String                   name                        = "";
  private String                   description                 = "";
  private String                   uniqueName;
  private boolean                  ignoreCase                  = false;
  @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
  List<DmnExpression>              allowedValues               = new ArrayList<DmnExpression>();
  @JsonDeserialize(using = StringifiedAndEscapedJsonArrayDeserializer.class)
  protected List<DmnComplexRelation>            relations;
  @JsonIgnore
  private  DmnHierarchyItemDefinition             hierarchyItemDefinition     = new DmnHierarchyItemDefinition();
  @JsonIgnore
  private  DmnEnumItemDefinition                  enumItemDefinition          = new DmnEnumItemDefinition();
  @JsonIgnore
  private  DmnComplexItemDefinition               complexItemDefinition;
  @JsonIgnore
  private  DmnNumberItemDefinition                numberItemDefinition        = new DmnNumberItemDefinition();
  @JsonIgnore
  private  boolean                                typeResolved                = false;
  @JsonIgnore
  private  String                                 typeDef;
  @JsonIgnore
  private  String                                 dateType;
  private String                                  serviceId;
  private String                                  serviceName;
  private String                                  uniqueVariableName;
  private String id;
  private String guid;

  // The name and the unique name get the same value. A null name becomes "" for the name, while
  // the unique name stays null and falls back to the name when read.
  public DmnItemDefinition(String name, DmnDiagram dmnDiagram) {
    this();
    setName(name);
    setUniqueName(name);
  }

  public DmnItemDefinition() {

  }

  // Passes the other object's references, so lists and sub-definitions are shared rather than
  // copied here. isGlobal and guid are not passed, so the copy starts local and with no guid of
  // its own.
  public DmnItemDefinition(DmnItemDefinition other) {
    this(other.parentClause, other.parentLiteralExpression, other.type, other.isList, other.name, other.uniqueName, other.description, other.ignoreCase, other.allowedValues, other.relations, other.hierarchyItemDefinition, other.enumItemDefinition, other.complexItemDefinition, other.numberItemDefinition,
        other.typeResolved, other.typeDef, other.dateType, other.serviceId, other.serviceName, other.uniqueVariableName, other.id);
  }

  protected DmnItemDefinition(DmnOutputClause parentClause, DmnLiteralExpression parentLiteralExpression, LiteralDataType type, boolean isList, String name, String uniqueName, String description, boolean ignoreCase, List<DmnExpression> allowedValues, List<DmnComplexRelation> relations,
      DmnHierarchyItemDefinition hierarchyItemDefinition, DmnEnumItemDefinition enumItemDefinition, DmnComplexItemDefinition complexItemDefinition, DmnNumberItemDefinition numberItemDefinition,
      boolean typeResolved, String typeDef, String dateType, String serviceId, String serviceName, String uniqueVariableName, String id) {
    // setName runs while uniqueName is still null, so it fills uniqueName with the name. The
    // assignment below then replaces it with the given unique name, which may be null.
    this.setName(name);
    this.setDescription(description);
    this.parentClause = parentClause;
    this.parentLiteralExpression = parentLiteralExpression;
    this.type = type;
    this.isList = isList;
    this.uniqueName = uniqueName;
    this.ignoreCase = ignoreCase;
    this.allowedValues = allowedValues;
    this.relations = relations;
    this.hierarchyItemDefinition = hierarchyItemDefinition;
    this.enumItemDefinition = enumItemDefinition;
    this.complexItemDefinition = complexItemDefinition;
    this.numberItemDefinition = numberItemDefinition;
    this.typeResolved = typeResolved;
    this.typeDef = typeDef;
    this.dateType = dateType;
    this.serviceId = serviceId;
    this.serviceName = serviceName;
    this.uniqueVariableName = uniqueVariableName;
    this.id = id;
  }

  // Reads the field directly, so no type resolution happens. A type that is still null counts as
  // defined.
  public boolean isDefined() {
    return LiteralDataType.NONE != this.type;
  }

  public final boolean isUndefined() {
    return !isDefined();
  }

  @Override
  public int hashCode() {
    // Without an id, the identity hash is used, matching equals. With id "x", the result is 31 * 1
    // + 120 = 151.
    if (this.id == null) {
      return super.hashCode();
    }
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals a base instance with the
    // same id.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DmnItemDefinition other = (DmnItemDefinition) obj;
    if (this.id == null) {
      if (other.id != null) {
        return false;
      }

      // Two objects without an id are equal only when they are the same instance.
      return super.equals(obj);
    }
    else if (!this.id.equals(other.id)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "DmnItemDefinition [type=" + type + ", name=" + name + ", id=" + id + "]";
  }

  @Override
  public boolean isGlossaryDefinition() {
    return false;
  }

  @Override
  public String getGlossaryLink() {
    return null;
  }

  public void setParent(DmnOutputClause outputClause) {
    this.parentClause = outputClause;
  }

  public void setParent(DmnLiteralExpression literalExpression) {
    this.parentLiteralExpression = literalExpression;
  }

  public DmnOutputClause getParentAsOutputClause() {
    return this.parentClause;
  }

  /*
   * methods for getting and setting values
   */
  @JsonProperty("type")
  private LiteralDataType getType() {
    // Resolution runs once. typeDef is applied first, then dateType, which sees any type that
    // typeDef has already set.
    if (this.typeResolved) {
      return this.type;
    }
    // e.g. a stored DATE with a dateType naming DATETIME ends as DATETIME. A typedef naming
    // COMPLEX turns a stored DATE into COMPLEX, and dateType then changes nothing.
    resolveTypeWithTypedef();
    resolveTypeWithDatetype();
    this.typeResolved = true;
    return this.type;
  }

  @JsonProperty("type")
  private void setType(Object input) {
    // A null or unrecognized value becomes DEFAULT_TYPE. This does not reset typeResolved, so the
    // type must be set before its first read to take part in resolution.
    if (input == null) {
      this.type = LiteralDataType.DEFAULT_TYPE;
    }
    else {
      this.type = (LiteralDataType) EnumUtil.fromStringOrDefault(LiteralDataType.class, input.toString(), LiteralDataType.DEFAULT_TYPE);
    }
  }

  public LiteralDataType getDataType() {
    return getType();
  }

  public void setDataType(LiteralDataType literalDataType) {
    // Writes the field without resolution. If the type has not been read yet, a typedef naming
    // COMPLEX or NONE can still override this value.
    this.type = literalDataType;
  }

  // Returns this instance itself.
  public DmnItemDefinition getUniqueTypeDefinition() {
    return this;
  }

  private void resolveTypeWithTypedef() {
    if (StringUtil.isNullOrWhitespace(this.typeDef)) {
      return;
    }
    LiteralDataType literalDataType = (LiteralDataType) EnumUtil.fromString(LiteralDataType.class, this.typeDef);
    if (literalDataType == null) {
      return;
    }
    // Only COMPLEX and NONE from the typedef replace the stored type. Any other value, recognized
    // or not, leaves it unchanged.
    switch (literalDataType) {
    case COMPLEX:
    case NONE:
      this.type = literalDataType;
      break;
    default:
      break;
    }
  }

  private void resolveTypeWithDatetype() {
    if (StringUtil.isNullOrWhitespace(this.dateType)) {
      return;
    }
    // A type that is not set yet is treated as not DATE.
    if (!LiteralDataType.DATE.equals(this.type)) {
      return;
    }
    LiteralDataType literalDataType = (LiteralDataType) EnumUtil.fromString(LiteralDataType.class, this.dateType);
    if (literalDataType == null) {
      return;
    }
    // Narrows DATE only to TIME or DATETIME. Any other value leaves DATE in place.
    switch (literalDataType) {
    case TIME:
    case DATETIME:
      setDataType(literalDataType);
      break;
    default:
      break;
    }
  }

  public boolean isList() {
    return this.isList;
  }

  public boolean isGlobal() {
    return this.isGlobal;
  }

  public List<DmnExpression> getAllowedValues() {
    // For a number type with no explicit values, a fresh one-interval list is built from min and
    // max on every call. It is not stored, so edits to that returned list are lost.
    if (allowedValues.isEmpty() && isNumberDefinition()) {
      return buildAllowedValuesFromMinMax(asNumberDefinition());
    }
    return allowedValues;
  }

  public void setAllowedValues(List<DmnExpression> allowedValues) {
    this.allowedValues = allowedValues;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String newName) {
    // null becomes "". uniqueName is filled from the name only while it is still null, so a later
    // rename keeps an existing unique name.
    this.name = newName != null ? newName : "";
    if (this.uniqueName == null) {
      this.uniqueName = this.name;
    }
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String newDesc) {
    this.description = newDesc != null ? newDesc : "";
  }

  public boolean isIgnoreCase() {
    return this.ignoreCase;
  }

  public void setIgnoreCase(boolean isIgnoreCase) {
    this.ignoreCase = isIgnoreCase;
  }

  @Override
  public String getUniqueName() {
    // Falls back to the name when no unique name is set.
    return this.uniqueName != null ? this.uniqueName : getName();
  }

  @Override
  public void setUniqueName(String name) {
    this.uniqueName = name;
  }

  @Override
  public String getUniqueVariableName() {
    // Falls back to the unique name, and through it to the name.
    return this.uniqueVariableName != null ? this.uniqueVariableName : getUniqueName();
  }

  @Override
  public void setUniqueVariableName(String name) {
    this.uniqueVariableName = name;
  }

  public void setIsList(boolean isList) {
    this.isList = isList;
  }

  public void makeGlobal() {
    this.isGlobal = true;
  }

  public void makeLocal() {
    this.isGlobal = false;
  }

  /*
   * methods which delegate to the contained DmnNumberItemDefinition
   */
  @JsonProperty("unit")
  private DmnNumberUnit getUnit() {
    // These unit, measurement, min and max accessors use the numberItemDefinition field directly
    // rather than going through asNumberDefinition.
    return this.numberItemDefinition.getUnit();
  }

  @JsonProperty("weight")
  private String getWeight() {
    return this.numberItemDefinition.getWeight();
  }

  @JsonProperty("length")
  private String getLength() {
    return this.numberItemDefinition.getLength();
  }

  @JsonProperty("temperature")
  private String getTemperature() {
    return this.numberItemDefinition.getTemperature();
  }

  @JsonProperty("currency")
  private String getCurrency() {
    return this.numberItemDefinition.getCurrency();
  }

  @JsonProperty("min")
  private Double getMin() {
    return this.numberItemDefinition.getMin();
  }

  @JsonProperty("max")
  private Double getMax() {
    return this.numberItemDefinition.getMax();
  }

  @JsonProperty("unit")
  private void setUnit(DmnNumberUnit unit) {
    this.numberItemDefinition.setUnit(unit);
  }

  @JsonProperty("weight")
  private void setWeight(String weight) {
    this.numberItemDefinition.setWeight(weight);
  }

  @JsonProperty("length")
  private void setLength(String length) {
    this.numberItemDefinition.setLength(length);
  }

  @JsonProperty("temperature")
  private void setTemperature(String temperature) {
    this.numberItemDefinition.setTemperature(temperature);
  }

  @JsonProperty("currency")
  private void setCurrency(String currency) {
    this.numberItemDefinition.setCurrency(currency);
  }

  @JsonProperty("min")
  private void setMin(Double min) {
    this.numberItemDefinition.setMin(min);
  }

  @JsonProperty("max")
  private void setMax(Double max) {
    this.numberItemDefinition.setMax(max);
  }

  private DmnSimpleLiteralExpression createNumberLiteral(Double min) {
    return new DmnSimpleLiteralExpression(LiteralDataType.NUMBER, min);
  }

  /*
   * Methods to check for the type, added here to shorten access
   */
  public boolean isEnum() {
    // The data type can be null when none was ever set and resolution set nothing, hence the
    // guard.
    if (getDataType() == null) {
      return false;
    }
    return getDataType().isEnumeration();
  }

  public boolean isHierarchy() {
    if (getDataType() == null) {
      return false;
    }
    return getDataType().isHierarchy();
  }

  public boolean isComplex() {
    // Calling equals on the constant makes these checks return false for a null type.
    return LiteralDataType.COMPLEX.equals(getDataType());
  }

  public boolean isNumberDefinition() {
    return LiteralDataType.NUMBER.equals(getDataType());
  }

  public boolean isBoolean() {
    return LiteralDataType.BOOLEAN.equals(getDataType());
  }

  public boolean isString() {
    return LiteralDataType.STRING.equals(getDataType());
  }

  /*
   * methods which deal with hierarchy and enum
   */
  @JsonProperty("enumItems")
  @JsonDeserialize(using = StringifiedAndEscapedJsonArrayDeserializer.class)
  private void setEnumItems(List<DmnEnumItem> enumItems) {
    // Appends to the enum definition rather than replacing its items. The "enumItems" and
    // "enumitems" keys both land here, so items under both keys are combined.
    for (DmnEnumItem dmnEnumItem : enumItems) {
      this.enumItemDefinition.addEnumItem(dmnEnumItem);
    }
  }

  @JsonProperty("enumitems")
  @JsonDeserialize(using = StringifiedAndEscapedJsonArrayDeserializer.class)
  private void setEnumitems(List<DmnEnumItem> enumitems) {
    this.setEnumItems(enumitems);
  }

  @JsonProperty("enumItems")
  private List<DmnEnumItem> getEnumItems() {
    return this.enumItemDefinition.getEnumItems();
  }

  /**
   * @return the contained {@link DmnEnumItemDefinition}
   */
  public DmnEnumItemDefinition asEnumItemDefinition() {
    return this.enumItemDefinition;
  }

  public DmnComplexItemDefinition asComplexDefinition() {
    // Built once from the relations present at the first call. Calling setRelations afterwards
    // does not rebuild it.
    if (this.complexItemDefinition == null) {
      this.complexItemDefinition = new DmnComplexItemDefinition(this, this.relations);
    }
    return this.complexItemDefinition;
  }

  public DmnNumberItemDefinition asNumberDefinition() {
    // Creates an empty number definition when the field is null.
    if (this.numberItemDefinition == null) {
      this.numberItemDefinition = new DmnNumberItemDefinition();
    }
    return this.numberItemDefinition;
  }

  /**
   * @return the contained service reference
   */
  public String getServiceId() {
    return this.serviceId;
  }

  public String getServiceName() {
    return this.serviceName;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  // Lowercase JSON key aliases. Each spelling writes the same field as its camel-case counterpart.
  @JsonProperty("islist")
  private void setIslist(boolean isList) {
    this.isList = isList;
  }

  @JsonProperty("ignorecase")
  private void setIgnorecase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  /**
   * @return the {@link DmnHierarchyItemDefinition} of this item definition
   */
  public DmnHierarchyItemDefinition asHierarchyDefinition() {
    return this.hierarchyItemDefinition;
  }

  @JsonProperty("hierarchyItems")
  private List<DmnHierarchyItem> getHierarchyItems() {
    return this.hierarchyItemDefinition.getTopLevelHierarchyItems();
  }

  @JsonProperty("hierarchyItems")
  @JsonDeserialize(using = StringifiedAndEscapedJsonArrayDeserializer.class)
  private void setHierarchyItems(List<DmnHierarchyItem> hierarchyItems) {
    // Appends to the top-level list. The "hierarchyItems" and "hierarchyitems" keys both arrive
    // here.
    for (DmnHierarchyItem dmnHierarchyItem : hierarchyItems) {
      this.hierarchyItemDefinition.addTopLevelHierarchyItem(dmnHierarchyItem);
    }
  }

  @JsonProperty("hierarchyitems")
  @JsonDeserialize(using = StringifiedAndEscapedJsonArrayDeserializer.class)
  private void setHierarchyitems(List<DmnHierarchyItem> hierarchyitems) {
    this.setHierarchyItems(hierarchyitems);
  }

  // Only stored here. It is read once, during type resolution.
  @JsonProperty("typedef")
  private void setTypedef(String typedef) {
    this.typeDef = typedef;
  }

  // "datetype" and "dateType" write the same field, so whichever Jackson reads last wins.
  @JsonProperty("datetype")
  private void setDatetype(String dateType) {
    this.dateType = dateType;
  }

  @JsonProperty("dateType")
  private void setDateType(String dateType) {
    this.dateType = dateType;
  }

  private List<DmnExpression> buildAllowedValuesFromMinMax(DmnNumberItemDefinition def) {
    List<DmnExpression> allowedValues = new ArrayList<>();
    // Starts open at both ends, from minus to plus infinity. Each bound that is set replaces its
    // side and closes it, e.g. min 0 with max 10 gives [0, 10], and min 0 alone gives [0,
    // +infinity).
    DmnIntervalExpression interval = new DmnIntervalExpression(createNumberLiteral(Double.NEGATIVE_INFINITY), createNumberLiteral(Double.POSITIVE_INFINITY), true, true);
    allowedValues.add(interval);
    Double min = def.getMin();
    Double max = def.getMax();
    if (min != null) {
      interval.setStart(createNumberLiteral(min));
      interval.setIsOpenStart(false);
    }
    if (max != null) {
      interval.setEnd(createNumberLiteral(max));
      interval.setIsOpenEnd(false);
    }
    return allowedValues;
  }

  public boolean isClauseDefinition() {
    return false;
  }

  public String getVariableName() {
    return this.getName();
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return this.id;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getGuid() {
    // Falls back to the id when no guid is set.
    return this.guid != null ? guid : this.getId();
  }

  /**
   * @param relations the relations to set
   */
  public void setRelations(List<DmnComplexRelation> relations) {
    this.relations = relations;
  }

  /**
   * resolve a path of complex relations to a list of their labels (= a path displayed in business language)
   * 
   * @param pathElements each elemnt is the id of a {@link DmnComplexRelation}
   * @return the resoled path as list of labels. The list can be empty under the following circumstamces: <ul> <li> pathElements is null or empty</li> <li> pathElements has a single element, refers to an atomic item definition and this item definition belongs to an output clause</li> </ul>
   */
  public List<String> resolvePathAndGetNames(List<String> pathElements) {
    List<String> result = new ArrayList<>();
    // A null path is treated as empty and yields an empty list.
    gatherByPath(this, ListUtils.emptyIfNull(pathElements), result);
    return result;
  }

  private void gatherByPath(DmnItemDefinition definition, List<String> pathElements, List<String> result) {

    if (pathElements.isEmpty()) {
      return;
    }

    // Each step looks up the relation for the first id, adds its unique name, and continues with
    // the remaining ids only while the target is complex. e.g. for path [a, b] where a leads to a
    // string type, only a's name is added and b is ignored.
    if (definition.isComplex()) {
      DmnComplexRelation next = definition.asComplexDefinition().getRelation(pathElements.get(0));

      result.add(next.getUniqueName());

      DmnItemDefinition nextItemDefinition = next.getItemDefinition();

      if (nextItemDefinition.isComplex()) {
        gatherByPath(nextItemDefinition, pathElements.subList(1, pathElements.size()), result);
      }
    } else {
      // do not add first element in output clause context (in hierarchical decisiontables!)
      if (!((pathElements.size() == 1) && (getParentAsOutputClause() != null))) {
        // Reached only on the first call, since recursion enters only complex definitions. A
        // non-complex start therefore adds its own name at most once, however many ids follow.
        result.add(definition.getUniqueName());
      }
    }
  }

  public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List<String> pathElements) {
    List<DmnItemDefinition> result = new ArrayList<>();
    gatherItemDefinitionsFromPath(this, ListUtils.emptyIfNull(pathElements), result);
    return result;
  }

  private void gatherItemDefinitionsFromPath(DmnItemDefinition definition, List<String> pathElements, List<DmnItemDefinition> result) {
    if (pathElements.isEmpty()) {
      return;
    }

    if (definition.isComplex()) {
      DmnComplexItemDefinition complexDefinition = definition.asComplexDefinition();
      // findRelation may return null. A missing relation adds an undefined placeholder and ends
      // the walk.
      DmnComplexRelation relation = complexDefinition.findRelation(pathElements.get(0));

      if (relation == null) {
        result.add(new DmnUndefinedItemDefinition());
      } else {
        // e.g. for path [a, b], where a leads to complex X and X has no b, the result is [X,
        // undefined].
        DmnItemDefinition nextItemDefinition = relation.inferRelationItemDefinition();
        result.add(nextItemDefinition);
        if (nextItemDefinition.isComplex()) {
          gatherItemDefinitionsFromPath(nextItemDefinition, pathElements.subList(1, pathElements.size()), result);
        }
      }
    } else {
      // A non-complex start adds itself once, whatever the path length. An empty path adds
      // nothing.
      result.add(definition);
    }
  }

  public DmnItemDefinition copy() {
    // Goes through the copy constructor, so the copy shares its lists and sub-definitions with the
    // original.
    return new DmnItemDefinition(this);
  }

  public <T> T accept(DmnVisitor visitor) {
    // Java picks the overload at compile time, so this calls the visit overload for
    // DmnItemDefinition, even on subclasses that do not override accept.
    return visitor.visit(this);
  }
}
