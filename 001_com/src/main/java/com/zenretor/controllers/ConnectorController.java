/*
 * Exposes REST endpoints that manage an organization's connectors and query their choice options
 * and reference names. Most endpoints first require the acting user to have the connectors
 * feature, then load the connector through the connector store, scoped to the organization in the
 * path. checkConnector is the shared gate before a connector is used: it rejects a missing
 * connector, injects this controller's dependencies, initialises it and rejects an invalid URL.
 * Writes need organization admin rights; reads need any signed-in user.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.ConnectorReferenceName;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.ConnectorStore;
import com.zenretor.product.integration.connector.Connector;
import com.zenretor.product.integration.connector.ConnectorDescriptor;
import com.zenretor.product.integration.connector.changes.ConnectorDescriptorChange;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.QueryParam;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.InternalServerException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;

import java.util.List;

import org.bson.types.ObjectId;

public class ConnectorController extends AbstractController {

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/connectors")
  public Connector createConnector(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body Connector connector) {
    // The body is validated before the feature check, so a null connector or an invalid URL is
    // rejected even for users without the feature.
    checkConnector(connector);
    checkCanUseConnectors(actor);
    // The server-assigned id, organization and creation time overwrite any values sent in the
    // body.
    connector.setId(new ObjectId());
    connector.setOrganizationId(organization.getId());
    connector.setCreateTime(Time.now());
    // Only a connector with a URL loads its descriptor; when a descriptor is present, its name and
    // description replace those sent by the client.
    if (connector.getUrl() != null) {
      connector.loadDescriptor();
    }
    ConnectorDescriptor connectorDescriptor = connector.getConnectorDescriptor();
    if (connectorDescriptor != null) {
      connector.setName(connectorDescriptor.name);
      connector.setDescription(connectorDescriptor.description);
    }
    resolve(ConnectorStore.class).insert(connector);
    return connector;
  }

  @Secured
  @Get("/{organizationKey}/connectors")
  public List<Connector> getConnectors(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    checkCanUseConnectors(actor);
    return resolve(ConnectorStore.class).findConnectorsByOrganizationId(organization.getId());
  }

  @Secured
  @Get("/{organizationKey}/connectors/{connectorId}")
  public Connector getConnector(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("connectorId") ObjectId connectorId) {
    checkCanUseConnectors(actor);
    // The lookup uses both the organization and the id, so another organization's connector is
    // reported as not found.
    Connector connector = resolve(ConnectorStore.class).findById(organization.getId(), connectorId);
    NotFoundException.checkNotNull(connector);
    return connector;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Put("/{organizationKey}/connectors/{connectorId}")
  public Connector updateConnector(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("connectorId") ObjectId connectorId, @Body PatchUpdate<Connector> connectorUpdate) {
    checkCanUseConnectors(actor);
    Connector connector = resolve(ConnectorStore.class).findById(organization.getId(), connectorId);
    NotFoundException.checkNotNull(connector);
    // Applies the patch through the store and returns the store's result rather than the loaded
    // object.
    return resolve(ConnectorStore.class).updateConnector(connector, connectorUpdate);
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/connectors/{connectorId}/actions/reload")
  public List<ConnectorDescriptorChange> reloadConnectorDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("connectorId") ObjectId connectorId) {
    checkCanUseConnectors(actor);
    Connector connector = resolve(ConnectorStore.class).findById(organization.id, connectorId);
    checkConnector(connector);
    // The reload records its outcome on the connector itself, so failure is read back afterwards
    // and turned into a server error; on success the descriptor changes are returned.
    resolve(ConnectorStore.class).reloadConnectorDescriptor(connector);
    InternalServerException.checkFalse(
      connector.hasLastOperationFailed(),
      "The request to the connector failed.");
    return connector.getLastChanges();
  }
  
  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/connectors/{connectorId}")
  public void deleteConnector(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("connectorId") ObjectId connectorId) {
    checkCanUseConnectors(actor);
    // Deletes by organization and id without loading the connector first.
    resolve(ConnectorStore.class).delete(organization.getId(), connectorId);
  }

  @Secured
  @Get("/{organizationKey}/connectorTypes/{typeId}/options")
  public List<ChoiceOption> getConnectorChoiceOptions(@Authorized User actor, @PathParam("organizationKey") Organization organization, 
      @PathParam("typeId") ObjectId typeId, @QueryParam("filter") String filter) {
    // The connector is found by one of its type ids, and the same type id selects which options it
    // returns.
    Connector connector = resolve(ConnectorStore.class).findByTypeId(organization.getId(), typeId);
    checkConnector(connector);
    return connector.getChoiceOptions(typeId, filter);
  }

  @Secured
  @Get("/{organizationKey}/connectorTypes/{typeId}/{referenceId}/actions/name")
  public ConnectorReferenceName getConnectorReferenceName(@Authorized User actor, @PathParam("organizationKey") Organization organization, 
      @PathParam("typeId") ObjectId typeId, @PathParam("referenceId") String referenceId) {
    Connector connector = resolve(ConnectorStore.class).findByTypeId(organization.getId(), typeId);
    checkConnector(connector);
    return connector.getReferenceName(typeId, referenceId);
  }

  private static void checkCanUseConnectors(User actor) {
    // Enforced through the user's own feature check on the connectors component.
    actor.checkFeature("Component.Connectors");
  }

  private void checkConnector(Connector connector) {
    NotFoundException.checkNotNull(connector, "Connector doesn't exist");
    // Dependencies are injected before initialise so that initialisation and later calls on the
    // connector can use them; swapping these two steps would initialise without them.
    connector.setDependencies(this.dependencies);
    connector.initialise();
    if (!connector.isValid()) {
      throw new BadRequestException("Invalid connector URL " + connector.getUrl());
    }
  }
}
