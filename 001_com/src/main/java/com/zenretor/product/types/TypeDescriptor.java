/*
 * Holds the description of a data type as a mutable bean: its key, connector, external type,
 * names, JSON value type, capability flags and field list. Most properties have a getter, a setter
 * and a fluent method that returns this, so a descriptor can be built in one chained expression.
 * Fields are kept in insertion order in a list that is created on the first add. getFieldKeys and
 * getFieldsMap index them by key, while findFieldByName searches by name.
 */
package com.zenretor.product.types;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.api.types.DataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class TypeDescriptor implements Identifiable {

  /**
   * The valueJsonType shortcut methods set these values, but valueJsonType(String) and
   * setValueJsonType accept any string.
   */
  public static final String BASE_STRING = "string";
  public static final String BASE_BOOLEAN = "boolean";
  public static final String BASE_NUMBER = "number";
  public static final String BASE_OBJECT = "object";
  public static final String BASE_ARRAY = "array";

  protected ObjectId id;
  protected ObjectId organizationId;
  protected String key;

  protected ObjectId connectorId;

  protected String typeKey;
  protected String externalType;
  protected String externalOrganisationId;

  protected String name;
  protected String namePlural;
  protected String description;

  protected String valueJsonType;

  /**
   * These flags are Boolean wrappers, so a flag that was never set stays null, which is distinct
   * from false.
   */
  protected Boolean isReference;

  protected Boolean creatable;
  protected Boolean updatable;
  protected Boolean deletable;

  protected List<TypeDescriptorField> fields;

  /**
   * A new list is built on each call and is empty when there are no fields; keys are copied in
   * field order, including null or repeated keys.
   */
  public Collection<String> getFieldKeys() {
    Collection<String> fieldKeys = new ArrayList<String>();
    if (fields!=null) {
      for (TypeDescriptorField field: fields) {
        fieldKeys.add(field.key);
      }
    }
    return fieldKeys;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public TypeDescriptor id(ObjectId id) {
    this.id = id;
    return this;
  }
  
  public Boolean isCreatable() {
    return creatable;
  }

  public void setCreatable(Boolean creatable) {
    this.creatable = creatable;
  }

  public TypeDescriptor creatable(Boolean creatable) {
    this.creatable = creatable;
    return this;
  }

  public Boolean isUpdatable() {
    return updatable;
  }

  public void setUpdatable(Boolean updatable) {
    this.updatable = updatable;
  }

  public TypeDescriptor updatable(Boolean updatable) {
    this.updatable = updatable;
    return this;
  }

  public Boolean isDeletable() {
    return deletable;
  }

  public void setDeletable(Boolean deletable) {
    this.deletable = deletable;
  }

  public TypeDescriptor deletable(Boolean deletable) {
    this.deletable = deletable;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public TypeDescriptor organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public TypeDescriptor key(String key) {
    this.key = key;
    return this;
  }

  public ObjectId getConnectorId() {
    return connectorId;
  }

  public void setConnectorId(ObjectId connectorId) {
    this.connectorId = connectorId;
  }

  public TypeDescriptor connectorId(ObjectId connectorId) {
    this.connectorId = connectorId;
    return this;
  }

  public String getTypeKey() {
    return typeKey;
  }

  public void setTypeKey(String typeKey) {
    this.typeKey = typeKey;
  }

  public TypeDescriptor typeKey(String typeKey) {
    this.typeKey = typeKey;
    return this;
  }

  public String getExternalType() {
    return externalType;
  }

  public void setExternalType(String externalType) {
    this.externalType = externalType;
  }

  public TypeDescriptor externalType(String externalType) {
    this.externalType = externalType;
    return this;
  }

  public String getExternalOrganisationId() {
    return externalOrganisationId;
  }

  public void setExternalOrganisationId(String externalOrganisationId) {
    this.externalOrganisationId = externalOrganisationId;
  }

  public TypeDescriptor externalOrganisationId(String externalOrganisationId) {
    this.externalOrganisationId = externalOrganisationId;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TypeDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public String getNamePlural() {
    return namePlural;
  }

  public void setNamePlural(String name) {
    this.namePlural = name;
  }

  public TypeDescriptor namePlural(String namePlural) {
    this.namePlural = namePlural;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public TypeDescriptor description(String description) {
    this.description = description;
    return this;
  }

  /**
   * This returns null until a value is set; reference() can only set true, while setReference can
   * also clear or unset it.
   */
  public Boolean getReference() {
    return isReference;
  }

  public void setReference(Boolean isReference) {
    this.isReference = isReference;
  }

  public TypeDescriptor reference() {
    this.isReference = true;
    return this;
  }

  public String getValueJsonType() {
    return valueJsonType;
  }

  public TypeDescriptor valueJsonTypeString() {
    valueJsonType(BASE_STRING);
    return this;
  }

  public TypeDescriptor valueJsonTypeBoolean() {
    valueJsonType(BASE_BOOLEAN);
    return this;
  }

  public TypeDescriptor valueJsonTypeNumber() {
    valueJsonType(BASE_NUMBER);
    return this;
  }

  public TypeDescriptor valueJsonTypeObject() {
    valueJsonType(BASE_OBJECT);
    return this;
  }

  public TypeDescriptor valueJsonTypeArray() {
    valueJsonType(BASE_ARRAY);
    return this;
  }

  public TypeDescriptor valueJsonType(String valueJsonType) {
    this.valueJsonType = valueJsonType;
    return this;
  }

  public void setValueJsonType(String valueJsonType) {
    this.valueJsonType = valueJsonType;
  }

  /**
   * This returns the live list, so changes by the caller affect this descriptor, and it returns
   * null before any field is added or set.
   */
  public List<TypeDescriptorField> getFields() {
    return fields;
  }

  /**
   * Only the name and type are set here; the new field gets no key from this method.
   */
  public TypeDescriptor field(String name, DataType type) {
    field(new TypeDescriptorField()
      .name(name)
      .type(type));
    return this;
  }

  public TypeDescriptor field(TypeDescriptorField field) {
    // The list is created lazily; after setFields, new fields are appended to the list the caller
    // supplied.
    if (fields==null) {
      fields = new ArrayList<>();
    }
    fields.add(field);
    return this;
  }

  public void setFields(List<TypeDescriptorField> fields) {
    this.fields = fields;
  }

  public Map<String, TypeDescriptorField> getFieldsMap() {
    // A new map is built on each call; with repeated keys the later field wins, so two fields
    // keyed "a" leave only the second.
    Map<String, TypeDescriptorField> fieldsMap = new HashMap<>();
    if (fields != null) {
      for (TypeDescriptorField field : fields) {
        fieldsMap.put(field.key, field);
      }
    }
    return fieldsMap;
  }

  public TypeDescriptorField findFieldByName(String fieldName) {
    // The search is linear by name, not key, and the first match wins; a null name or no fields
    // gives null.
    if (fields != null && fieldName != null) {
      for (TypeDescriptorField field : fields) {
        if (fieldName.equals(field.getName())) {
          return field;
        }
      }
    }
    return null;
  }
}
