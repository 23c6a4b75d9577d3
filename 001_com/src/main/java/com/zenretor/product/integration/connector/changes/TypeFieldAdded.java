/*
 * Change for a field added to a type, tagged typeFieldAdded. It inherits the no-op checks, so no
 * workflow is reported.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.workflow.api.json.TypeName;

import org.bson.types.ObjectId;

@TypeName("typeFieldAdded")
public class TypeFieldAdded extends AbstractTypeFieldChange {

  public TypeFieldAdded() {
  }

  public TypeFieldAdded(ObjectId typeId, String typeKey, String fieldKey) {
    super(typeId, typeKey, fieldKey);
  }
}
