/*
 * Represents an expression that selects one node of a hierarchy by a path of ids. The node is
 * resolved on demand through the owning clause's item definition, viewed as a hierarchy. So asText
 * and toString only work once a clause is set. inferItemDefinition returns a new HIERARCHY-typed
 * definition without resolving anything.
 */
package com.zenvolor.dmn.expr.reference;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItem;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonTypeName("hierarchy")
public class DmnHierarchyExpression extends DmnExpression {

  private List<String> path;

  /**
   * Leaves path null until it is assigned through setPathElements or the other constructors.
   */
  private DmnHierarchyExpression() {
    super();
  }

  public DmnHierarchyExpression(List<String> idPathList) {
    this();
    this.path = idPathList;
  }

  public DmnHierarchyExpression(String... idPath) {
    // Copies the varargs into a new ArrayList, so the stored list is resizable and not backed by
    // the caller's array. For example, ("a", "b") stores [a, b].
    this(new ArrayList<>(Arrays.asList(idPath)));
  }

  @Override
  public String asText() {
    return "(" + getItem().getId() + ", " + getItem().getTitle() + ")";
  }

  @Override
  public String toString() {
    return "hierarchy [" + asText() + "]";
  }

  @Override
  public <T> T accept(ExpressionVisitor<T> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public <T> T accept(DmnVisitor visitor) {
    return visitor.visit(this);
  }

  /**
   * Returns the stored list itself, so changes made by a caller change which node getItem
   * resolves.
   */
  public List<String> getPathElements() {
    return path;
  }

  public DmnHierarchyItem getItem() {
    DmnClause clause = getClause();
    if (clause == null) {
      // Thrown when no clause is set, because the hierarchy definition is reached only through the
      // clause.
      throw new IllegalStateException();
    }
    return clause.getItemDefinition().asHierarchyDefinition().getHierarchyItem(getPathElements());
  }

  public void setPathElements(List<String> path) {
    this.path = path;
  }

  @Override
  public boolean isHierarchy() {
    return true;
  }

  @Override
  public DmnItemDefinition inferItemDefinition() {
    DmnItemDefinition result = new DmnItemDefinition();
    result.setDataType(LiteralDataType.HIERARCHY);
    return result;
  }

}
