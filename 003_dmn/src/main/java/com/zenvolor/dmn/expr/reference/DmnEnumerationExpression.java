/*
 * Represents an expression that picks one enumeration item by its id, held in itemId. The item
 * itself is looked up on demand through the owning clause's item definition, viewed as an
 * enumeration. So getItem, and with it asText and toString, only work once the expression belongs
 * to a clause. inferItemDefinition reports a fresh ENUMERATION-typed definition without touching
 * the clause.
 */
package com.zenvolor.dmn.expr.reference;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

@JsonTypeName("enumeration")
public class DmnEnumerationExpression extends DmnExpression {

  private String itemId;

  public DmnEnumerationExpression() {
    super();
  }

  public DmnEnumerationExpression(String itemId) {
    this();
    this.itemId = itemId;
  }

  @Override
  public String asText() {
    // Renders id and title, e.g. item "r1" named "Red" gives "(r1, Red)"; an id with no matching
    // item gives "(r1, )".
    return "(" + getItemId() + ", " + getTitle() + ")";
  }

  private String getTitle() {
    // A null item yields an empty title, but a missing clause still throws from getItem rather
    // than producing an empty title.
    return getItem() != null ? getItem().getName() : "";
  }

  @Override
  public String toString() {
    return "enumeration [" + asText() + "]";
  }

  public String getItemId() {
    return itemId;
  }

  @Override
  public <T> T accept(ExpressionVisitor<T> visitor) {
    return visitor.visit(this);
  }
  
  @Override
  public <T> T accept(DmnVisitor visitor) {
    return visitor.visit(this);
  }

  public DmnEnumItem getItem() {
    DmnClause clause = getClause();
    if (clause == null) {
      // Thrown when the expression is not attached to a clause, since the enumeration can only be
      // reached through the clause's item definition.
      throw new IllegalStateException();
    }
    return clause.getItemDefinition().asEnumItemDefinition().getEnumItem(getItemId());
  }

  public void setItemId(String enumerationItemId) {
    this.itemId = enumerationItemId;
  }

  @Override
  public boolean isEnumeration() {
    return true;
  }

  @Override
  public DmnItemDefinition inferItemDefinition() {
    DmnItemDefinition result = new DmnItemDefinition();
    result.setDataType(LiteralDataType.ENUMERATION);
    return result;
  }
}
