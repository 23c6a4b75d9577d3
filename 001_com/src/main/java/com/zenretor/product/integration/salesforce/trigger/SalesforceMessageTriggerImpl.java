/*
 * Runs the Salesforce message trigger for a workflow. parse records which TypeDescriptor the
 * salesforceObject output variable is typed with, along with the workflow's organization.
 * applyTriggerData then looks that descriptor up and converts the incoming object's string values
 * to the field types before the variable values are set. Fields not in the descriptor are dropped
 * from the object. parse must run before applyTriggerData, since the latter relies on both ids it
 * stores.
 */
package com.zenretor.product.integration.salesforce.trigger;

import com.zenretor.model.Organization;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.types.CustomTypeImpl;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractTriggerImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts the Salesforce object received as trigger data to the
 * field types of its TypeDescriptor before setting the variable values.
 */
public class SalesforceMessageTriggerImpl extends AbstractTriggerImpl<SalesforceMessageTrigger> {

  /** Defaulting to ISO Dates, since sent XML dates are ISO dates */
  public static DateTimeFormatter DATE_PARSER = ISODateTimeFormat.dateTimeParser();
  
  /**
   * Boolean text is lowercased and trimmed before lookup in these sets; a value found in neither
   * becomes null.
   */
  static final Set<String> TRUE_STRINGS = new HashSet<>(Arrays.asList("true", "on", "enabled", "active", "yes"));
  static final Set<String> FALSE_STRINGS = new HashSet<>(Arrays.asList("false", "off", "disabled", "inactive", "no"));
  
  ObjectId organizationId;
  
  /**
   * Taken from the CustomType of the salesforceObject output variable; stays null when the trigger
   * has no such output.
   */
  ObjectId typeDescriptorId; 
  
  public SalesforceMessageTriggerImpl() {
    super(SalesforceMessageTrigger.class);
  }

  @Override
  public void parse(WorkflowImpl workflow, SalesforceMessageTrigger trigger, WorkflowParser parser) {
    super.parse(workflow, trigger, parser);
    
    String outputVariableId = outputs != null
        ? outputs.get(SalesforceMessageTriggerDescriptor.OUTPUT_SALESFORCE_OBJECT)
        : null;
    
    if(outputVariableId != null) {
      VariableImpl variableImpl = workflow.findVariableByIdRecursive(outputVariableId);
      // The output variable is expected to carry a CustomType; its data type's id is the
      // TypeDescriptor id that SalesforceMessageTriggerDescriptor assigned to the output.
      CustomTypeImpl customTypeImpl = (CustomTypeImpl)variableImpl.type;
      typeDescriptorId = customTypeImpl.getDataType().getId();
    }
    
    // Load the owner org's ID
    organizationId = Organization.getOrganizationIdObjectId(workflow);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void applyTriggerData(WorkflowInstanceImpl workflowInstance, TriggerInstance triggerInstance) {
    super.applyTriggerData(workflowInstance, triggerInstance);
    
    Map<String,TypedValue> triggerData = triggerInstance.getData();
    TypedValue salesForceObject = triggerData != null ? triggerData.get(SalesforceMessageTriggerDescriptor.OUTPUT_SALESFORCE_OBJECT) : null;
    // The object arrives as a map of field key to raw value, as built by
    // XmlNotification.toTriggerData, and is converted in place.
    Map<String,Object> salesForceObjectMap = (Map<String,Object>) (salesForceObject != null ? salesForceObject.getValue() : null);
    
    TypeDescriptorStore typeDescriptorStore = resolve(TypeDescriptorStore.class);
    TypeDescriptor typeDescriptor = typeDescriptorStore.findById(organizationId, typeDescriptorId);

    List<TypeDescriptorField> fields = typeDescriptor != null ? typeDescriptor.getFields() : null;
    
    if(fields != null && salesForceObjectMap != null) {
      // A copy of the incoming keys; each key that matches a descriptor field is removed, and
      // whatever remains afterwards is deleted from the object.
      Set<String> keys = new HashSet<>(salesForceObjectMap.keySet());
      for(TypeDescriptorField field : fields) {
        String key = field.getKey();
        keys.remove(key);
        Object value = salesForceObjectMap.get(key);
        if(value != null) {
          // Values are cast to String, so each conversion expects text; for example 1500.50
          // becomes the Double 1500.5, and non-numeric text makes parseDouble throw
          // NumberFormatException, which is not caught here.
          if(NumberType.class.isAssignableFrom(field.getType().getClass())) {
            value = Double.parseDouble((String)value);
          }
          else if(DateType.class.isAssignableFrom(field.getType().getClass())) {
            // Both DATE and DATETIME fields get a LocalDateTime from the ISO parser.
            value = DATE_PARSER.parseLocalDateTime((String)value);
          }
          else if(BooleanType.class.isAssignableFrom(field.getType().getClass())) {
            // Read true & false from Strings
            String valueLower = ((String)value).toLowerCase().trim(); 
            // For example, " Yes " becomes yes and maps to TRUE, while maybe maps to null.
            if(TRUE_STRINGS.contains(valueLower))
              value = Boolean.TRUE;
            else if(FALSE_STRINGS.contains(valueLower))
              value = Boolean.FALSE;
            else
              // If we can't discern T/F, return null
              value = null;
          }
          // Non-null values of other types, text included, are put back unchanged; a descriptor
          // key whose value is null keeps its entry.
          salesForceObjectMap.put(key, value);
        }
      }
      
      // Keys the descriptor doesn't list are dropped, so the object keeps only descriptor fields.
      for(String key : keys)
        salesForceObjectMap.remove(key);
    }
    
    // Runs after the in-place conversion, also when no descriptor or object was found and nothing
    // was converted.
    setVariableValues(workflowInstance, triggerInstance);
  }
}
