/*
 * Base for connector descriptor changes that concern one type, identified by typeId and typeKey.
 * Subclasses use isUsingThisConnectorReferenceType to decide whether a workflow is affected by
 * scanning its variables.
 */
package com.zenretor.product.integration.connector.changes;

import com.zenretor.product.integration.connector.ConnectorReferenceType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Variable;

import java.util.List;

import org.bson.types.ObjectId;

public class AbstractTypeChange extends ConnectorDescriptorChange {

  protected ObjectId typeId;
  protected String typeKey;

  public AbstractTypeChange() {
  }

  public AbstractTypeChange(ObjectId typeId, String typeKey) {
    this.typeId = typeId;
    this.typeKey = typeKey;
  }

  public ObjectId getTypeId() {
    return typeId;
  }

  public String getTypeKey() {
    return typeKey;
  }

  /**
   * Returns true at the first variable whose type is a ConnectorReferenceType with an id equal to
   * typeId. A null variable list, or no match, gives false. typeId must be non-null, because
   * equals is called on it.
   */
  public boolean isUsingThisConnectorReferenceType(ObjectId connectorId, AbstractWorkflow workflow) {
    List<Variable> variables = workflow.getVariables();
    if (variables != null) {
      for (Variable variable : variables) {
        DataType type = variable.getType();
        if (type instanceof ConnectorReferenceType) {
          ConnectorReferenceType connectorReferenceType = (ConnectorReferenceType) type;
          ObjectId typeConnectorId = connectorReferenceType.getId();
          if (typeConnectorId != null) {
            if (typeId.equals(typeConnectorId)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }
}
