/*
 * Describes a connector as plain data: its key, name, description, versions, the activities it
 * offers and the external object types it exposes. Builder methods return this, so a descriptor
 * can be assembled in one chained expression, while getters and setters expose the same fields.
 * The lookup methods scan the action and type lists in order by key or id, and getTypeIds flattens
 * the type list into id and key pairs.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.product.integration.connector.changes.TypeIdAndKey;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public class ConnectorDescriptor {

  public String key;
  public String name;
  public String description;
  public List<ActivityDescriptor> actionDescriptors;
  /**
   * Stays null until it is set or until typeDescriptor adds the first entry; every reader in this
   * class checks for null before using it.
   */
  protected List<ConnectorTypeDescriptor> typeDescriptors;
  protected Integer version;
  protected Integer protocolVersion;

  /**
   * Builds a new list on each call and skips type descriptors that have no id, so a type with only
   * a key never appears. With no type list it returns an empty ArrayList rather than null.
   */
  public Collection<TypeIdAndKey> getTypeIds() {
    if (typeDescriptors != null) {
      return typeDescriptors.stream() //
        .filter(descriptor -> descriptor.getId() != null) //
        .map(descriptor -> new TypeIdAndKey(descriptor.getId(), descriptor.getKey())) //
        .collect(Collectors.toList());
    }
    return new ArrayList<>();
  }

  public List<ConnectorTypeDescriptor> getTypeDescriptors() {
    return typeDescriptors;
  }

  public void setTypeDescriptors(List<ConnectorTypeDescriptor> typeDescriptors) {
    this.typeDescriptors = typeDescriptors;
  }

  public ConnectorDescriptor typeDescriptors(List<ConnectorTypeDescriptor> typeDescriptors) {
    this.typeDescriptors = typeDescriptors;
    return this;
  }

  /**
   * Creates the list on first use and appends without checking for duplicate keys or ids.
   */
  public ConnectorDescriptor typeDescriptor(ConnectorTypeDescriptor typeDescriptor) {
    if (typeDescriptors == null) {
      typeDescriptors = new ArrayList<>();
    }
    typeDescriptors.add(typeDescriptor);
    return this;
  }

  public ConnectorDescriptor description(String description) {
    this.description = description;
    return this;
  }

  public ConnectorDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public ConnectorDescriptor key(String key) {
    this.key = key;
    return this;
  }

  public ConnectorDescriptor actionDescriptor(ActivityDescriptor actionDescriptor) {
    if (actionDescriptors == null) {
      actionDescriptors = new ArrayList<>();
    }
    actionDescriptors.add(actionDescriptor);
    return this;
  }

  /**
   * Returns the first action whose key equals the argument, so with duplicate keys the later
   * entries are never found; a null key or a missing list gives null.
   */
  public ActivityDescriptor getActionDescriptor(String actionDescriptorKey) {
    if (actionDescriptorKey != null && actionDescriptors != null) {
      for (ActivityDescriptor actionType : actionDescriptors) {
        if (actionDescriptorKey.equals(actionType.getKey())) {
          return actionType;
        }
      }
    }
    return null;
  }

  /**
   * Matches on ObjectId equality of the id, not on the key; a null id, a missing list or no match
   * all return null.
   */
  public ConnectorTypeDescriptor getTypeDescriptor(ObjectId connectorTypeId) {
    if (connectorTypeId != null && typeDescriptors != null) {
      for (ConnectorTypeDescriptor connectorType : typeDescriptors) {
        if (connectorTypeId.equals(connectorType.getId())) {
          return connectorType;
        }
      }
    }
    return null;
  }

  public ConnectorTypeDescriptor findTypeDescriptorByKey(String typeKey) {
    if (typeKey != null && typeDescriptors != null) {
      for (ConnectorTypeDescriptor connectorType : typeDescriptors) {
        if (typeKey.equals(connectorType.getKey())) {
          return connectorType;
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

  public List<ActivityDescriptor> getActionDescriptors() {
    return actionDescriptors;
  }

  public void setActionDescriptors(List<ActivityDescriptor> actionTypes) {
    this.actionDescriptors = actionTypes;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public ConnectorDescriptor version(Integer version) {
    this.version = version;
    return this;
  }

  public Integer getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(Integer protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public ConnectorDescriptor protocolVersion(Integer protocolVersion) {
    this.protocolVersion = protocolVersion;
    return this;
  }
}
