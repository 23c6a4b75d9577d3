/*
 * Holds the display and catalogue data for one service: its key, name, description, icon, feature,
 * and lists of action types, trigger types and accounts. Callers can chain the builder methods,
 * which set a field and return the same instance, or use the plain getters and setters. Each list
 * stays null until its first element is added or a list is set, so readers must allow for null.
 * getActionType then looks up an action type by key in the list built up this way.
 */
package com.zenretor.model.service;

import com.zenretor.workflow.impl.activity.ActivityDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ServiceDescriptor {
  
  /**
   * Icon identifiers used as icon values by descriptors. The BPMN entries are two space-separated
   * words rather than one, so code that splits or compares these values must treat them as whole
   * strings.
   */
  public static interface Icons {
    String ZENRETOR = "zenretor";
    String NODEJS = "nodejs";
    String GOOGLE_DRIVE = "google-drive";
    String CALENDAR = "calendar";
    String BPMN = "bpmn";
    String BOX = "box";
    String TABLE = "table";
    String PRINTER = "printer";
    String USER_TASK = "user-task";
    String SEND = "send";
    String ENVELOPE = "envelope";
    String FILE = "file";
    String LIST = "list";
    String ZENVOLOR = "zenvolor";
    String ZAPIER = "zapier";
    String SALESFORCE = "salesforce";

    String START_EVENT = "start-event-none icon-bpmn";
    String INTERMEDIATE_TIMER_EVENT = "intermediate-event-catch-timer icon-bpmn";
    String END_EVENT = "end-event-none icon-bpmn";
    String CALL = "subprocess-collapsed icon-bpmn";
    String DMN_TASK = "business-rule icon-bpmn";
    String GATEWAY_XOR = "gateway-xor icon-bpmn";
    String GATEWAY_AND = "gateway-parallel icon-bpmn";
  }

  /**
   * Mixin names attached to activity descriptors. The stored value can differ from the constant
   * name; for example, ZENVOLOR_SERVICE holds "ZenvolorAccess", so any matching must use the
   * value.
   */
  public static interface Mixins {
    String SERVICE_ACTION = "ServiceAction";
    String USER_TASK = "UserTask";
    String DECISION = "Decision";
    String FORM_TRIGGER = "FormTrigger";
    String JAVASCRIPT = "JavaScript";
    String FILE_UPLOAD = "FileUpload";
    String DATA_MAPPER = "DataMapper";
    String ZENVOLOR_SERVICE = "ZenvolorAccess";
  }

  public String key;
  public String name;
  public String description;
  public String icon;
  public String feature;
  public List<ActivityDescriptor> actionTypes;
  public List<ActivityDescriptor> triggerTypes;
  public List<Account> accounts;


  public ServiceDescriptor icon(String icon) {
    this.icon = icon;
    return this;
  }

  public ServiceDescriptor description(String description) {
    this.description = description;
    return this;
  }

  public ServiceDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public ServiceDescriptor feature(String feature) {
    this.feature = feature;
    return this;
  }

  public ServiceDescriptor key(String key) {
    this.key = key;
    return this;
  }

  /**
   * Creates the list on the first call, so a descriptor with no action types keeps actionTypes
   * null rather than an empty list. Repeated calls append in call order and do not check for
   * duplicates.
   */
  public ServiceDescriptor actionType(ActivityDescriptor actionType) {
    if (actionTypes==null) {
      actionTypes = new ArrayList<>();
    }
    actionTypes.add(actionType);
    return this;
  }

  /**
   * Same lazy creation as actionType: triggerTypes stays null until the first trigger is added.
   */
  public ServiceDescriptor triggerType(ActivityDescriptor triggerType) {
    if (triggerTypes ==null) {
      triggerTypes = new ArrayList<>();
    }
    triggerTypes.add(triggerType);
    return this;
  }

  /**
   * Lazily creates the accounts list on first use, then appends; adding the same account twice
   * stores it twice.
   */
  public ServiceDescriptor account(Account account) {
    if (accounts==null) {
      accounts = new ArrayList<>();
    }
    accounts.add(account);
    return this;
  }

  /**
   * Does a linear scan in list order and returns the first descriptor whose key equals
   * actionTypeKey. It returns null when the key is null, when no action types were ever added, or
   * when nothing matches. With two entries keyed "userTask", the earlier one wins.
   */
  public ActivityDescriptor getActionType(String actionTypeKey) {
    if (actionTypeKey!=null && actionTypes!=null) {
      for (ActivityDescriptor actionType: actionTypes) {
        if (actionTypeKey.equals(actionType.getKey())) {
          return actionType;
        }
      }
    }
    return null;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getFeature() {
    return feature;
  }

  public void setFeature(String feature) {
    this.feature = feature;
  }

  public List<ActivityDescriptor> getActionTypes() {
    return actionTypes;
  }

  public void setActionTypes(List<ActivityDescriptor> actionTypes) {
    this.actionTypes = actionTypes;
  }

  /**
   * Replaces the whole list with the given reference, so later actionType calls append into the
   * caller's list object.
   */
  public ServiceDescriptor actionTypes(List<ActivityDescriptor> actionTypes) {
    this.actionTypes = actionTypes;
    return this;
  }

  public List<ActivityDescriptor> getTriggerTypes() {
    return triggerTypes;
  }

  public void setTriggerTypes(List<ActivityDescriptor> triggerTypes) {
    this.triggerTypes = triggerTypes;
  }

  public List<Account> getAccounts() {
    return accounts;
  }

  public void setAccounts(List<Account> accounts) {
    this.accounts = accounts;
  }
}
