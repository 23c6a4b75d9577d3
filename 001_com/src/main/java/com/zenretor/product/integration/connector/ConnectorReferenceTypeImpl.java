/*
 * Gives a connector reference type its runtime behaviour by asking the live connector for choice
 * options and referenced objects. Each operation gets the connector through getConnector, which
 * looks it up by the current request's authenticated organization and the configured connector
 * type id, then injects dependencies and initialises it. validateInternalValue and
 * convertInternalToText match a string value against the option ids. dereference reads one field
 * of the referenced object and converts it with that field's declared type.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.product.db.stores.ConnectorStore;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.ChoiceOption;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.DefaultDependencies;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Data type for values that reference objects managed by a connector;
 * options and referenced objects are fetched from the connector.
 */
public class ConnectorReferenceTypeImpl extends AbstractDataType<ConnectorReferenceType> {

  public ObjectId connectorTypeId;
  public ConnectorStore connectorStore;
  public JsonStreamMapper jsonStreamMapper;
  public DataTypeService dataTypeService;
  
  public ConnectorReferenceTypeImpl() {
    // connectorTypeId stays null here; only the other constructor copies it from a
    // ConnectorReferenceType.
    super(new ConnectorReferenceType());
  }
  
  public ConnectorReferenceTypeImpl(ConnectorReferenceType connectorReferenceType) {
    super(connectorReferenceType);
    this.connectorTypeId = connectorReferenceType.getId();
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    // The connector store comes from the brewery of DefaultDependencies, so any other Dependencies
    // implementation fails here with a ClassCastException.
    this.connectorStore = ((DefaultDependencies) dependencies).getBrewery().get(ConnectorStore.class);
    this.jsonStreamMapper = dependencies.get(JsonStreamMapper.class);
    this.dataTypeService = dependencies.get(DataTypeService.class);
  }

  /**
   * For example, value 'abc' with field 'email' fetches object 'abc' and takes its 'email' entry.
   * If the type descriptor declares 'email' with a type, the raw value is converted to that type's
   * value class and paired with the matching DataTypeImpl. Without a declared type, the raw value
   * is returned with a null type. A null value, a ConnectorException during the fetch or a missing
   * field all give null.
   */
  @Override
  public TypedValueImpl dereference(Object value, String field, WorkflowInstanceImpl workflowInstance) {
    // null check
    if (value == null) {
      return null;
    }
    
    // fetch underlying object
    Map<String, Object> referencedObject = null;
    try {
      referencedObject = getConnector().getReferencedObject(connectorTypeId, (String) value);
    } catch (ConnectorException e) {
    }
    Object fieldValue = (referencedObject != null) ? referencedObject.get(field) : null;
    if (fieldValue == null) {
      return null;
    }
    
    // parse result as defined by the TypeDescriptor
    ConnectorTypeDescriptor typeDescriptor = getConnector().getTypeDescriptor(connectorTypeId);
    TypeDescriptorField fieldDescriptor = (typeDescriptor != null) ? typeDescriptor.getFieldsMap().get(field) : null;
    DataType fieldType = fieldDescriptor != null ? fieldDescriptor.getType() : null;
    DataTypeImpl<?> fieldTypeImpl = null;
    if (fieldType != null) {
      fieldValue = jsonStreamMapper.readJsonObject(fieldValue, fieldType.getValueType());
      fieldTypeImpl = dataTypeService.createDataType(fieldType);
    }
    
    return new TypedValueImpl(fieldTypeImpl, fieldValue);
  }

  @Override
  public String validateInternalValue(Object internalValue) {
    if (internalValue == null) {
      return null;
    }
    // All options are fetched with no filter, so every validation calls the connector.
    List<ChoiceOption> options = getOptions(null);
    if (internalValue instanceof String) {
      ChoiceOption matchingOption = findOptionById(options, (String) internalValue);
      if (matchingOption != null) {
        return null;
      }
    }
    // Reached both for a string that matches no option id and for any non-string value.
    return I18nUtil.i18n("Invalid value ’{0}’. Expected one of {1} (or none).", internalValue, options);
  }

  public List<ChoiceOption> getOptions(String filter) {
    List<ChoiceOption> options = getConnector().getChoiceOptions(connectorTypeId, filter);
    return options;
  }

  public ChoiceOption findOptionById(List<ChoiceOption> options, String internalValue) {
    if (internalValue != null && options != null) {
      for (ChoiceOption option : options) {
        if (internalValue.equals(option.getId())) {
          return option;
        }
      }
    }
    return null;
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    List<ChoiceOption> options = getOptions(null);
    ChoiceOption option = findOptionById(options, (String) value); 
    return (option != null) ? option.getName() : null;
  }

  public Connector getConnector() {
    ObjectId organizationId = RequestContext.current().getAuthenticatedOrganizationId();
    Connector connector = connectorStore.findByTypeId(organizationId, connectorTypeId);
    connector.setDependencies(dependencies);
    connector.initialise();
    return connector;
  }

  @Override
  public boolean isStatic() {
    return false;
  }
}
