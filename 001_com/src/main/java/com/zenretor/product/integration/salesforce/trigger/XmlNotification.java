/*
 * Collects the id and sObject fields of one parsed notification and turns the fields into trigger
 * data. That data is a map holding, under the salesforceObject key, a map from each field's
 * unprefixed name to its text value; the id is not part of it.
 */
package com.zenretor.product.integration.salesforce.trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlNotification {
  
  public static class XmlNotificationField {
    public String name;
    public String value;

    public XmlNotificationField name(String name) {
      this.name = name;
      return this;
    }
    
    public String getUnprefixedName() {
      // For example sf:Amount gives Amount and a:b:c gives b; names without a colon and null are
      // returned as is.
      return (name != null && name.contains(":")) ? name.split(":")[1] : name;
    }
    
    public XmlNotificationField value(String value) {
      this.value = value;
      return this;
    }
  }

  public List<XmlNotificationField> fields;
  
  public String id;
  
  public XmlNotification field(String name, String value) {
    // The list is created on first use, so a notification with no fields keeps it null.
    if(fields == null) {
      fields = new ArrayList<>();
    }
    fields.add(new XmlNotificationField().name(name).value(value));
    return this;
  }
  
  public XmlNotification id(String id) {
    this.id = id;
    return this;
  }
  
  public Map<String, Object> toTriggerData() {
    Map<String, Object> wrappedData = new HashMap<>();
    Map<String, Object> data = new HashMap<>();
    
    if(fields != null) {
      for(XmlNotificationField field : fields) {
        // Names that are equal once unprefixed share one entry, and the later field's value wins.
        data.put(field.getUnprefixedName(), field.value);
      }
    }
    
    wrappedData.put(SalesforceMessageTriggerDescriptor.OUTPUT_SALESFORCE_OBJECT, data);
    
    return wrappedData;
  }

}
