/*
 * Adds fieldKey, naming one field of the type, to the type-scoped change; the inherited usage
 * check still matches on typeId alone.
 */
package com.zenretor.product.integration.connector.changes;

import org.bson.types.ObjectId;

public class AbstractTypeFieldChange extends AbstractTypeChange {

  protected String fieldKey;

  public AbstractTypeFieldChange() {
  }

  public AbstractTypeFieldChange(ObjectId typeId, String typeKey, String fieldKey) {
    super(typeId, typeKey);
    this.fieldKey = fieldKey;
  }

  public String getFieldKey() {
    return fieldKey;
  }
}
