/*
 * Checks a dynamic-choice value against the live options that an integration service returns. The
 * service is found in ServiceRegistry by serviceKey, an account is resolved, and the service's
 * options for optionsKey are compared with the value by option id. The three keys are copied from
 * the type when the object is built, and the builder methods change only this copy. equals and
 * hashCode include them on top of the base class.
 */
package com.zenretor.product.types;

import com.zenretor.model.Organization;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.Service;
import com.zenretor.product.db.stores.AccountStore;
import com.zenretor.product.integration.ServiceRegistry;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.impl.DefaultDependencies;
import com.zenretor.workflow.impl.data.AbstractDataType;

import java.util.List;

import org.bson.types.ObjectId;

public class DynamicChoiceTypeImpl extends AbstractDataType<DynamicChoiceType> {
  
  public String serviceKey;
  public String optionsKey;
  public ObjectId accountId;
  private AccountStore accountStore;
  private ServiceRegistry serviceRegistry;
  
  public DynamicChoiceTypeImpl() {
    super(new DynamicChoiceType());
  }

  public DynamicChoiceTypeImpl(DynamicChoiceType dynamicChoiceType) {
    super(dynamicChoiceType);
    this.serviceKey = dynamicChoiceType.getServiceKey();
    this.optionsKey = dynamicChoiceType.getOptionsKey();
    this.accountId = dynamicChoiceType.getAccountId();
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    // AccountStore is taken optionally from the brewery behind DefaultDependencies, so this needs
    // dependencies of that class.
    this.accountStore = ((DefaultDependencies)dependencies).getBrewery().getOpt(AccountStore.class);
    this.serviceRegistry = dependencies.get(ServiceRegistry.class);
  }

  @Override
  public String validateInternalValue(Object internalValue) {
    Service service = serviceRegistry.getService(serviceKey);
    Account account = null;
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    // An explicit account id is loaded directly; without one, the account view is looked up by the
    // request's organization and the service key.
    if (accountId!=null) {
      account = accountStore.findById(accountId);
    } else {
      account = accountStore.findAccountView(organization, null, serviceKey, this.accountId);
    }
    List<ChoiceOption> selectOptions = service.getDynamicChoiceOptions(optionsKey, account);
    // Returns null when valid, or a localized message that lists the options, e.g. "Invalid value
    // 'x'. Expected one of [...] (or none).".
    if (!hasOption(selectOptions, internalValue)) {
      return I18nUtil.i18n("Invalid value \u2019{0}\u2019. Expected one of {1} (or none).", internalValue, selectOptions);
    }
    return null;
  }

  private boolean hasOption(List<ChoiceOption> options, Object value) {
    // A null value or a null option list counts as not found, so either one leads to the error
    // message above.
    if (options!=null && value!=null) {
      for (ChoiceOption option: options) {
        // The value is compared with the option id using equals, so its type must match the option
        // id's type exactly.
        if (value.equals(option.getId())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Changing a key here affects validation and equality only, not the DynamicChoiceType it was
   * built from.
   */
  public DynamicChoiceTypeImpl serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public DynamicChoiceTypeImpl optionsKey(String optionsKey) {
    this.optionsKey = optionsKey;
    return this;
  }

  public DynamicChoiceTypeImpl accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Starts from the base hash and folds in each key with 31, so impls with the same keys hash
    // the same.
    int result = super.hashCode();
    result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
    result = prime * result + ((optionsKey == null) ? 0 : optionsKey.hashCode());
    result = prime * result + ((serviceKey == null) ? 0 : serviceKey.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // Requires the exact same class, so a subclass with equal keys is not equal.
    if (getClass() != obj.getClass())
      return false;
    DynamicChoiceTypeImpl other = (DynamicChoiceTypeImpl) obj;
    if (accountId == null) {
      if (other.accountId != null)
        return false;
    } else if (!accountId.equals(other.accountId))
      return false;
    if (optionsKey == null) {
      if (other.optionsKey != null)
        return false;
    } else if (!optionsKey.equals(other.optionsKey))
      return false;
    if (serviceKey == null) {
      if (other.serviceKey != null)
        return false;
    } else if (!serviceKey.equals(other.serviceKey))
      return false;
    return true;
  }

  @Override
  public boolean isStatic() {
    return false;
  }
}
