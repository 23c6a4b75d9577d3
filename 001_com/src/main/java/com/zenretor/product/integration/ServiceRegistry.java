/*
 * Keeps the platform's integration services and authentication providers by key, and takes the
 * account store from the Brewery in brew. getServices asks each service for a descriptor for the
 * acting user and drops services that return none. It then fills each remaining descriptor with
 * the accounts the store finds for that organization, user and service key. brew must run before
 * getServices, because addAccounts uses the account store.
 */
package com.zenretor.product.integration;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.AuthenticationProvider;
import com.zenretor.model.service.Service;
import com.zenretor.model.service.ServiceDescriptor;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ServiceRegistry implements Brewable {

  /**
   * Keyed by Service.getKey(); registering a second service with the same key replaces the first
   * in this map.
   */
  private Map<String, Service> services = new HashMap<>();
  private Map<String, AuthenticationProvider> authenticationProviders = new HashMap<>();

  private AccountStore accountStore;

  /**
   * Keeps {@link Service Services} ordered by their ordering index; services without an index come last.
   */
  static Set<Service> serviceSorter = new TreeSet<>(
          (s1, s2) -> {
            // The set is static, so every registry instance shares it; a missing index counts as
            // Integer.MAX_VALUE.
            Integer s1Index = s1.getOrderingIndex() != null ? s1.getOrderingIndex() : Integer.MAX_VALUE;
            Integer s2Index = s2.getOrderingIndex() != null ? s2.getOrderingIndex() : Integer.MAX_VALUE;

            // Example: Box with index 2 against a service without an index gives 2 - MAX_VALUE,
            // which is negative, so Box sorts first. Equal indexes return 1 for distinct services,
            // so none are merged and the newer one sorts after the earlier.
            int diff = s1Index - s2Index;
            return diff != 0? diff : s1 == s2 ? 0 : 1;
          }
  );

  @Override
  public void brew(Brewery brewery) {
    this.accountStore = brewery.get(AccountStore.class);
  }

  public void registerService(Service service) {
    String serviceKey = service.getKey();

    services.put(serviceKey, service);

    serviceSorter.add(service);
  }

  public void registerAuthenticationProvider(AuthenticationProvider authenticationProvider) {
    // Providers that report incomplete configuration are skipped without notice, so
    // getAuthenticationProvider returns null for their key. A later provider with the same type
    // key replaces an earlier one.
    if (authenticationProvider.isProperlyConfigured()) {
      authenticationProviders.put(authenticationProvider.getTypeKey(), authenticationProvider);
    }
  }

  public List<ServiceDescriptor> getServices(Organization organization, User actor) {
    return services.values().stream()
    .map(service -> service.getServiceDescriptor(actor))
            .filter(Objects::nonNull)
            .map(serviceDescriptor -> addAccounts(serviceDescriptor, organization, actor))
    .collect(Collectors.toList());
  }

  /**
   * Accessible accounts are rendered and inserted into their associated service descriptor.
   */
  private ServiceDescriptor addAccounts(ServiceDescriptor serviceDescriptor, Organization organization, User actor) {
    // The trailing null argument is passed as is; each account found is rendered for the actor and
    // organization before being attached.
    List<Account> accounts = accountStore.findAccountsViewOrRestricted(organization, actor, serviceDescriptor.key, null);
    for (Account account : accounts) {
      account.render(actor, organization);
    }

    // An empty result is stored as null instead of an empty list; the descriptor is changed in
    // place and returned so the stream can carry it on.
    serviceDescriptor.accounts = accounts.isEmpty() ? null : accounts;

    return serviceDescriptor;
  }

  public Service getService(String serviceKey) {
    return services.get(serviceKey);
  }

  public AuthenticationProvider getAuthenticationProvider(String providerKey) {
    return authenticationProviders.get(providerKey);
  }
}
