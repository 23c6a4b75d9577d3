/*
 * Provides the endpoints behind a Zapier integration, built around ZapierActivityDescriptor
 * records. Routes under an organization key let members read descriptors and let admins create,
 * update, list workflows for, and soft-delete them. Each of these routes first requires the actor
 * to have the "Service.Zapier" feature. Routes under /zapier carry no @Secured annotation and find
 * the descriptor only through the apiKey path segment: they record or remove a subscription target
 * URL, answer a ping, and return the descriptor's input fields. Both stores are obtained in brew,
 * so brew must run before any handler is called.
 */
package com.zenretor.controllers;

import com.zenretor.controllers.model.ZapSubscription;
import com.zenretor.controllers.model.ZapierField;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.ActivityDescriptorStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.descriptors.ZapierActivityDescriptor;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.rest.Authorization;
import com.zenretor.rest.Authorized;
import com.zenretor.rest.Body;
import com.zenretor.rest.Delete;
import com.zenretor.rest.Get;
import com.zenretor.rest.PathParam;
import com.zenretor.rest.Post;
import com.zenretor.rest.Put;
import com.zenretor.rest.Secured;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZapierController extends AbstractController {

  private static final Logger log = LoggerFactory.getLogger(ZapierController.class);

  /**
   * Null until brew assigns it.
   */
  private ActivityDescriptorStore activityDescriptorStore;
  private EditorWorkflowStore editorWorkflowStore;

  @Override
  public void brew(Brewery brewery) {
    // The base controller is brewed first, before the stores are fetched from the same brewery.
    super.brew(brewery);

    this.activityDescriptorStore = brewery.get(ActivityDescriptorStore.class);
    this.editorWorkflowStore = brewery.get(EditorWorkflowStore.class);

  }

  @Secured
  @Get("{organizationKey}/zapier/descriptors/")
  public List<ZapierActivityDescriptor> fetchAllDescriptorsForOrganization(@Authorized User actor, @PathParam("organizationKey") Organization organization) {
    // The feature check comes before any store access.
    actor.checkFeature("Service.Zapier");

    List<ZapierActivityDescriptor> descriptors = activityDescriptorStore.findAllDescriptorsByOrganization(organization);

    return descriptors;
  }

  @Secured
  @Get("{organizationKey}/zapier/descriptors/{descriptorId}")
  public ZapierActivityDescriptor fetchDescriptorById(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") String descriptorId) {
    actor.checkFeature("Service.Zapier");

    // new ObjectId throws IllegalArgumentException when the path value is not a valid ObjectId hex
    // string.
    ZapierActivityDescriptor descriptor = activityDescriptorStore.findById(new ObjectId(descriptorId));
    NotFoundException.checkNotNull(descriptor);
    // A descriptor belonging to another organization is reported as not found, the same as a
    // missing one.
    NotFoundException.checkTrue(descriptor.getOrganizationId().equals(organization.getId()));
    return descriptor;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Post("{organizationKey}/zapier/descriptors/{name}")
  public ZapierActivityDescriptor createActivityDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("name") String name) {
    actor.checkFeature("Service.Zapier");

    // Both the id and the api key are generated on the server, and only the zap name comes from
    // the request.
    ZapierActivityDescriptor descriptor = new ZapierActivityDescriptor();
    descriptor.organizationId(organization.getId())
            .id(new ObjectId())
            .zapName(name)
            .apiKey(createRandomId());

    return activityDescriptorStore.insertZapierActivityDescriptor(descriptor);
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Put("{organizationKey}/zapier/descriptors/{descriptorId}")
  public ZapierActivityDescriptor updateFormAndInputDescriptors(@Authorized User actor, @PathParam("organizationKey") Organization organization, @Body ZapierActivityDescriptor descriptor) {
    actor.checkFeature("Service.Zapier");

    // The descriptor is located by the id inside the body; the path's descriptorId is not bound to
    // a parameter.
    ZapierActivityDescriptor zap = activityDescriptorStore.findById(descriptor.getId(), organization);

    NotFoundException.checkNotNull(zap);
    NotFoundException.checkTrue(zap.getOrganizationId().equals(organization.getId()));
    // The body descriptor is written only after the stored one has passed the null and
    // organization checks.
    return activityDescriptorStore.updateFormAndInputDescriptors(descriptor);
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Get("{organizationKey}/zapier/workflows/{descriptorId}")
  public List<EditorWorkflow> fetchWorkflowsByActivityId(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") String descriptorId) {
    actor.checkFeature("Service.Zapier");

    // The returned list is passed through unchanged once the null check succeeds.
    List<EditorWorkflow> workflows = editorWorkflowStore.findWorkflowByActivity(organization, new ObjectId(descriptorId));
    NotFoundException.checkNotNull(workflows);
    return workflows;
  }

  @Secured(Authorization.ORGANIZATION_ADMIN)
  @Delete("{organizationKey}/zapier/descriptors/{descriptorId}")
  public void deleteActivityDescriptor(@Authorized User actor, @PathParam("organizationKey") Organization organization, @PathParam("descriptorId") String descriptorId) {
    actor.checkFeature("Service.Zapier");

    ZapierActivityDescriptor zap = activityDescriptorStore.findById(new ObjectId(descriptorId), organization);
    
    NotFoundException.checkNotNull(zap);
    NotFoundException.checkTrue(zap.getOrganizationId().equals(organization.getId()));
    // The record is marked deleted rather than removed, and the id is parsed again from the same
    // path value.
    activityDescriptorStore.markDescriptorDeleted(new ObjectId(descriptorId), organization);
  }

  /**
   * Produces 48 characters drawn only from ASCII letters and digits.
   */
  private String createRandomId() {
    int randomStringLength = 48;
    // the id serves as api key, so it comes from a cryptographically strong source
    return RandomStringUtils.random(randomStringLength, 0, 0, true, true, null, new SecureRandom());
  }

  /**
   * The api key is the only identifier here: an unknown key yields not found, and a known one gets
   * the body's target URL stored and returns the updated descriptor.
   */
  @Post("/zapier/hooks/{apiKey}")
  public ZapierActivityDescriptor subscribe(@PathParam("apiKey") String apiKey, @Body ZapSubscription zapSubscription) {
    ZapierActivityDescriptor descriptor = activityDescriptorStore.findByKey(apiKey);
    NotFoundException.checkNotNull(descriptor);

    descriptor = activityDescriptorStore.updateTargetUrl(descriptor, zapSubscription.getTargetUrl());

    return descriptor;
  }

  @Post("/zapier/hooks/unsubscribe/{apiKey}")
  public void unsubscribe(@PathParam("apiKey") String apiKey, @Body ZapSubscription subscription) {
    // The URL to remove is taken from the body and matched against the descriptor found by key.
    String targetUrl = subscription.getTargetUrl();

    ZapierActivityDescriptor descriptor = activityDescriptorStore.findByKey(apiKey);

    activityDescriptorStore.removeTargetUrl(descriptor, targetUrl);
  }

  @Get("/zapier/processTrigger/{api_key}/ping")
  public List<Object> pingMe(@PathParam("api_key") String apiKey) {
    ZapierActivityDescriptor descriptor = activityDescriptorStore.findByKey(apiKey);
    NotFoundException.checkNotNull(descriptor);

    // Once the key resolves, the reply is always an empty list.
    return new ArrayList<>();
  }

  @Get("/zapier/processTrigger/{api_key}")
  public ArrayList<ZapierField> getZapierFields(@PathParam("api_key") String apiKey) {
    ArrayList<ZapierField> zapierFields = new ArrayList<>();

    // Rejects a missing key as a bad request before the store is queried.
    BadRequestException.checkNotNull(apiKey, "The 'api_key' parameter is missing.");

    ZapierActivityDescriptor descriptor = activityDescriptorStore.findByKey(apiKey);

    NotFoundException.checkNotNull(descriptor);

    List<InputDescriptor> inputDescriptors = descriptor.getInputDescriptors();

    // Produces one ZapierField per input descriptor, in the same order; a descriptor with no
    // inputs gives an empty list.
    zapierFields.addAll(inputDescriptors.stream().map(input -> new ZapierField(input)).collect(Collectors.toList()));

    return zapierFields;
  }

}
