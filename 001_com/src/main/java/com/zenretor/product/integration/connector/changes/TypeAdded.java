/*
 * Change for a newly added type, tagged typeAdded. It keeps the base no-op checks, so it records
 * no impact.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("typeAdded")
public class TypeAdded extends AbstractTypeChange {

  public TypeAdded() {
    super();
  }

  public TypeAdded(ObjectId typeId, String typeKey) {
    super(typeId, typeKey);
  }

}
