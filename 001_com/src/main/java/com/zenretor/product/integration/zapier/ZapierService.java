/*
 * Exposes the Zapier integration as a service that reports its key, name, icon and feature, and
 * offers one action descriptor per stored Zapier descriptor of the current organization. brew must
 * run first, because it fetches the ActivityDescriptorStore from the Brewery, and every descriptor
 * lookup reads that store. Lookups go through RequestContext.current(), so they need an
 * authenticated request context. triggerZap hands each call to a fresh ZapierApi, which does the
 * HTTP post.
 */
package com.zenretor.product.integration.zapier;

import com.zenretor.model.User;
import com.zenretor.model.service.Service;
import com.zenretor.product.db.stores.ActivityDescriptorStore;
import com.zenretor.product.descriptors.ZapierActivityDescriptor;
import com.zenretor.product.integration.zapier.api.ZapierApi;
import com.zenretor.product.integration.zapier.exceptions.ZapierException;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ZapierService extends Service {

  public final static String SERVICE_KEY = "zapier";

  public static String getServiceName() {
    return I18nUtil.i18n("Zapier");
  }

  /**
   * Set only in brew and null until then, so listing descriptors before brewing fails.
   */
  private ActivityDescriptorStore descriptorStore;

  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    descriptorStore = brewery.get(ActivityDescriptorStore.class);
  }

  @Override
  public List<ActivityDescriptor> getActionDescriptors(User actor) {
    // The actor is ignored; the list depends only on the organization in the request context.
    return buildZapierDescriptors();
  }

  @Override
  public String getIcon() {
    return SERVICE_KEY;
  }
  
  private List<ActivityDescriptor> buildZapierDescriptors() {
    List<ZapierActivityDescriptor> storedZapierDescriptors = getStoredZapierDescriptors();
    return storedZapierDescriptors.stream()
      .map(entry -> buildActivityDescriptor(entry))
      .collect(Collectors.toList());
  }

  /**
   * Copies the id, name and input descriptors into a new descriptor with the fixed connector key,
   * icon, description and feature. A deleted descriptor is still returned but flagged as coming
   * soon; a null deleted flag counts as not deleted.
   */
  private ZapierActivityDescriptor buildActivityDescriptor(ZapierActivityDescriptor descriptor) {
    ZapierActivityDescriptor activityDescriptor = new ZapierActivityDescriptor()
      .key("zapierConnector")
      .descriptorId(descriptor.getId().toString())
      .name(descriptor.getName())
      .icon(SERVICE_KEY)
      .description(I18nUtil.i18n("Trigger a Zap with this Activity."))
      .feature("Service.Zapier")
      .inputDescriptors(descriptor.getInputDescriptors());
    if(descriptor.isDeleted() != null && descriptor.isDeleted()) {
      activityDescriptor.setIsComingSoon(true);
    }
    return activityDescriptor;
  }

  @Override
  public String getKey() {
    return SERVICE_KEY;
  }

  @Override
  public String getName() {
    return getServiceName();
  }

  @Override
  public String getDescription() {
    return I18nUtil.i18n("Trigger a Zap.");
  }

  @Override
  public String getFeature() {
    return "Service.Zapier";
  }
  
  @Override
  public boolean isProperlyConfigured() {
    return true;
  }

  /**
   * A new ZapierApi is built for each call, so no client state is shared between triggers.
   */
  public void triggerZap(String targetUrl, Map<String, Object> payload) throws ZapierException {
    ZapierApi api = createNewZapierApi();
    api.triggerZap(targetUrl, payload);
  }
  
  private ZapierApi createNewZapierApi() {
    return new ZapierApi();
  }
  
  private List<ZapierActivityDescriptor> getStoredZapierDescriptors() {
    //TODO: We could limit this to the ones we know we have permission for.
    return descriptorStore.findAllDescriptorsByOrganization(RequestContext.current().getAuthenticatedOrganization());
  }
  
  /**
   * Each stored descriptor becomes a choice whose id is the descriptor id and whose label is its
   * zap name.
   */
  private List<ChoiceOption> getZaps() {
    List<ZapierActivityDescriptor> storedZapierDescriptors = getStoredZapierDescriptors();
    return storedZapierDescriptors.stream()
      .map(entry -> new ChoiceOption().id(entry.getId().toString()).name(entry.getZapName()))
      .collect(Collectors.toList());
  }
}
