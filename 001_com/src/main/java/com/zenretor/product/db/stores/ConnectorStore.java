/*
 * Stores connectors per organization and keeps every connector it returns, inserts, saves or maps
 * from the database linked back to this store. updateConnector applies a patch to the loaded
 * connector, validates its URL before writing, runs one findAndModify and reloads the connector
 * descriptor when the URL field changed. reloadConnectorDescriptor refreshes the descriptor and,
 * if loading succeeded, compares it with editor workflows, deployed workflows and open instance
 * counts before saving. Errors are pushed onto an errors array together with a failure flag that
 * setLastOperationOk unsets. ConnectorCacheKey is a value key made of an organization id and a
 * connector id.
 */
package com.zenretor.product.db.stores;

import com.zenretor.product.db.Patch;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.integration.connector.Connector;
import com.zenretor.product.integration.connector.ConnectorDescriptor;
import com.zenretor.product.integration.connector.ConnectorError;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.impl.WorkflowEngineImpl;
import com.zenretor.workflow.impl.exceptions.BadRequestException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class ConnectorStore extends AbstractGenericStore<Connector> {

  public ConnectorStore() {
    super("connectors");
  }

  @Override
  protected String getEntityName() {
    return "connector";
  }

  @Override
  protected Class<Connector> getEntityClass() {
    return Connector.class;
  }

  @Override
  public Connector insert(Connector connector) {
    // The store link is set on the instance returned by super.insert, which is also the one
    // returned to the caller.
    connector = super.insert(connector);
    connector.setConnectorStore(this);
    return connector;
  }

  @Override
  public void save(Connector connector) {
    super.save(connector);
    connector.setConnectorStore(this);
  }

  public void delete(ObjectId organizationId, ObjectId connectorId) {
    Query query = createQuery(connectorId)
                      .organizationId(organizationId);
    deleteEntity("delete-connector", query);
  }

  public Connector findById(ObjectId organizationId, ObjectId connectorId) {
    Query query = createQuery(connectorId)
                    .organizationId(organizationId);

    return findEntity("find-connector-by-id", query);
  }

  public Connector findByTypeId(ObjectId organizationId, ObjectId connectorTypeId) {
    // Matches a connector whose descriptor holds a type descriptor with this _id.
    Query query = createQuery()
                    .organizationId(organizationId)
                    .equal("connectorDescriptor.typeDescriptors._id", connectorTypeId);
    return findEntity("find-connector-by-type-id", query);
  }

  public List<Connector> findConnectorsByOrganizationId(ObjectId organizationId) {
    Query query = createQuery().organizationId(organizationId);
    return findEntities("find-connectors", query);
  }

  public List<TypeDescriptor> findClientTypeDescriptorsByOrganizationId(ObjectId organizationId){
    // Connectors with no client type descriptors are skipped; the other lists are concatenated in
    // the order the connectors were read.
    return findConnectorsByOrganizationId(organizationId).stream()
        .map(Connector::getClientTypeDescriptors)
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  public Connector updateConnector(Connector original, PatchUpdate<Connector> connectorUpdate) {
    if (original == null || original.getId() == null) {
      throw new IllegalArgumentException("The original connector must be a valid connector.");
    }

    Query query = createQuery(original.getId())
      .organizationId(original.getOrganizationId());

    Patch patch = new Patch(mongoMapper, connectorUpdate.jsonUpdates, original, query);
    connectorUpdate.updates.applyPatches(patch);
    // A patch with no changes returns the original without validating or writing anything.
    if (patch.isEmpty()) {
      return original;
    }

    // The patch has been applied to the original, so its URL is checked before anything is written.
    original.initialise();
    if (!original.isValid()) {
      throw new BadRequestException("Invalid connector URL " + original.getUrl());
    }

    // The URL has already passed validation here, so an invalid URL never reaches the database.
    Connector connector = findAndModify("update-connector", patch.getQuery(), patch.getUpdate());

    // Must be initialised before the URL is used.
    connector.initialise();

    // The descriptor is only reloaded when the patch touched the url field with a non-null value;
    // reloading ends in save, so it writes the connector a second time.
    if (patch.hasFieldUpdate("url") && connectorUpdate.updates.getUrl() != null && !connectorUpdate.updates.getUrl().equals(original.getUrl())) {
      reloadConnectorDescriptor(connector);
    }

    patch.setResult(connector);
    return connector;
  }

  public void addError(Connector connector, ConnectorError connectorError) {
    // Pushes the error and sets the failure flag in one update; only the connector id is matched.
    Object dbConnectorError = entityToMongo(connectorError);
    Query query = createQuery(connector.getId());
    Update update = new Update()
                          .push("errors", dbConnectorError)
                          .set("lastOperationFailed", true);
    update("add-connector-error", query, update);
  }

  public void setLastOperationOk(Connector connector) {
    Query query = createQuery(connector.getId());
    // The flag is removed rather than set to false, and the errors array is left unchanged.
    Update update = new Update().unset("lastOperationFailed");
    update("remove-last-operation-failed", query, update);
  }

  @Override
  protected <T> T mongoToEntity(Object obj, Class<T> clazz) {
    // The clazz argument is ignored and the document is always mapped to a Connector; null stays
    // null, and any other result gets its store link before the unchecked cast.
    Connector connector = super.mongoToEntity(obj, Connector.class);
    if (connector != null) {
      connector.setConnectorStore(this);
    }
    return (T) connector;
  }

  /**
   * Equality and hash depend only on the two ids, nulls included, so two keys built from the same
   * ids are interchangeable as map keys.
   */
  public static class ConnectorCacheKey {
    public ObjectId organizationId;
    public ObjectId connectorId;

    public ConnectorCacheKey(ObjectId organizationId, ObjectId connectorId) {
      this.organizationId = organizationId;
      this.connectorId = connectorId;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((connectorId == null) ? 0 : connectorId.hashCode());
      result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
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
      // Comparing exact classes means an instance of a subclass never equals a plain key, even
      // with the same ids.
      if (getClass() != obj.getClass()) {
        return false;
      }
      ConnectorCacheKey other = (ConnectorCacheKey) obj;
      if (connectorId == null) {
        if (other.connectorId != null) {
          return false;
        }
      } else if (!connectorId.equals(other.connectorId)) {
        return false;
      }
      if (organizationId == null) {
        if (other.organizationId != null) {
          return false;
        }
      } else if (!organizationId.equals(other.organizationId)) {
        return false;
      }
      return true;
    }
  }

  /**
   * The old descriptor is captured before loading because the comparison and the id copy both need
   * it after loadDescriptor replaces it.
   */
  public void reloadConnectorDescriptor(Connector connector) {
    ObjectId organizationId = connector.getOrganizationId();
    ConnectorDescriptor oldConnectorDescriptor = connector.getConnectorDescriptor();

    connector.loadDescriptor();

    if (!connector.hasLastOperationFailed()) {
      // if the connector failed to load, we want to keep everything as we have it.

      // Keep the type descriptor ids of the old descriptor.
      connector.copyTypeDescriptorIds(oldConnectorDescriptor);

      // Get all editorWorkflows of organization with this connectorId
      List<EditorWorkflow> editorWorkflows = resolve(EditorWorkflowStore.class)
              .findEditorWorkflowsByConnectorId(organizationId, connector.getId());

      // Get all deployed workflows of organization with this connectorId
      List<ExecutableWorkflow> workflows = resolve(ExecutableWorkflowStore.class)
              .findWorkflowsByConnectorId(organizationId, connector.getId());

      // Count open workflow instances per workflow of the organization
      Map<ObjectId, Integer> openWorkflowInstanceCounts = resolve(WorkflowEngineImpl.class)
              .countOpenWorkflowInstances(organizationId);

      // The open instance counts are keyed by workflow id, letting the change summary weigh each
      // deployed workflow that uses this connector.
      connector.updateLastChanges(oldConnectorDescriptor, editorWorkflows, workflows, openWorkflowInstanceCounts);
    }
    // save runs whether or not loading failed, so the connector's state after loadDescriptor is
    // stored either way and keeps its store link.
    save(connector);
  }
}
