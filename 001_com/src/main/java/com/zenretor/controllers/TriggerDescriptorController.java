/*
 * Exposes organization-scoped REST endpoints to list, read, create, patch and delete trigger
 * descriptors, and to report which editor workflows reference one. Descriptor lookups go through
 * TriggerDescriptorStore, keyed by both organization id and descriptor id. The usage and delete
 * endpoints also go through EditorWorkflowStore, so workflow definitions follow the descriptor.
 * Creating, updating and deleting need organization admin rights, while reads need only an
 * authenticated user.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.TriggerDescriptorUsage;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.TriggerDescriptorStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PatchUpdate;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import java.util.List;

import org.bson.types.ObjectId;

public class TriggerDescriptorController extends AbstractController {

  /**
   * Workflows the actor may not view are counted but not returned, and a workflow with no access
   * list counts as viewable. For example, if three workflows match and one denies "view", the
   * result holds two workflows and a count of 1.
   */
  @Secured
  @Get("/{organizationKey}/triggerDescriptor/{descriptorId}/usage")
  public TriggerDescriptorUsage getTriggerDescriptorUsage(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") ObjectId descriptorId) {
    List<EditorWorkflow> editorWorkflows = resolve(EditorWorkflowStore.class).findWorkflowWithTrigger(organization, descriptorId);

    TriggerDescriptorUsage triggerDescriptorUsage = new TriggerDescriptorUsage().triggerDescriptorId(descriptorId);
    for (EditorWorkflow editorWorkflow : editorWorkflows) {
      AccessControlList access = editorWorkflow.getAccess();
      if (access != null && !access.hasPermission(organization, actor, "view")) {
        triggerDescriptorUsage.incrementOtherWorkflowsUsingDescriptorCount();
        continue;
      }
      triggerDescriptorUsage.addEditorWorkflow(editorWorkflow);
    }

    return triggerDescriptorUsage;
  }

  @Secured
  @Get("/{organizationKey}/triggerDescriptors")
  public List<TriggerDescriptor> listTriggerDescriptors(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // The store result is returned as is, filtered only by organization id.
    return resolve(TriggerDescriptorStore.class).findByOrganizationId(organization.id);
  }

  @Secured
  @Get("/{organizationKey}/triggerDescriptors/{descriptorId}")
  public TriggerDescriptor getTriggerDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") ObjectId descriptorId) {
    // Passing the organization id means a descriptor from another organization comes back null and
    // therefore surfaces as not found.
    TriggerDescriptor descriptor = resolve(TriggerDescriptorStore.class).findById(organization.id, descriptorId);
    NotFoundException.checkNotNull(descriptor);
    return descriptor;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Post("/{organizationKey}/triggerDescriptors")
  public TriggerDescriptor createTriggerDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body TriggerDescriptor descriptor) {
    // The body check runs before anything is assigned to it.
    BadRequestException.checkNotNull(descriptor, "The descriptor body is missing.");
    // The server always generates the id, replacing any id sent in the body, and onCreate receives
    // the organization id before the insert.
    ObjectId triggerDescriptorId = new ObjectId();
    descriptor.id(triggerDescriptorId);
    descriptor.onCreate(organization.id);
    resolve(TriggerDescriptorStore.class).insert(descriptor);
    return descriptor;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Put("/{organizationKey}/triggerDescriptors/{descriptorId}")
  public TriggerDescriptor updateDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") ObjectId descriptorId, @Body PatchUpdate<TriggerDescriptor> descriptorUpdates) {
    // Reusing the read endpoint means a missing or foreign descriptor fails as not found before
    // any patch is built.
    TriggerDescriptor descriptor = getTriggerDescriptor(actor, organization, descriptorId);
    Patch patch = resolve(TriggerDescriptorStore.class).createPatch(descriptor, descriptorUpdates);
    // When the update changes nothing, the store is not written and the loaded descriptor is
    // returned unchanged.
    if (!patch.isEmpty()) {
      descriptor = resolve(TriggerDescriptorStore.class).updateTriggerDescriptor(patch);
    }
    return descriptor;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Delete("/{organizationKey}/triggerDescriptors/{descriptorId}")
  public void deleteDescriptor(@PathParam("organizationKey") Organization organization, @PathParam("descriptorId") ObjectId descriptorId) {
    // An unknown id makes this a silent no-op, with no error and no workflow changes.
    TriggerDescriptor descriptor = resolve(TriggerDescriptorStore.class).findById(organization.id, descriptorId);
    if (descriptor != null) {
      resolve(TriggerDescriptorStore.class).delete(organization.id, descriptorId);
      // delete the trigger which uses descriptor from wfdefs
      resolve(EditorWorkflowStore.class).deleteTriggerByTriggerDescriptor(organization.id, descriptorId);
    }
  }
}
