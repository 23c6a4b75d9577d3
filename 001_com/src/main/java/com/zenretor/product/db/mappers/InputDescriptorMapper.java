/*
 * Carries the hidden flag of an input descriptor through JSON as a "hidden" entry in its property
 * map. Reading lifts a Boolean entry into the hidden setting on a new descriptor built from the
 * parsed one, and writing adds the entry before the base bean mapper serializes.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

import java.util.HashMap;

public class InputDescriptorMapper extends BeanMapper<InputDescriptor> {
  
  public InputDescriptorMapper(TypeMapping beanMapping) {
    super(beanMapping);
  }

  @Override
  public InputDescriptor read(Object instanceJson, JsonReader jsonReader) {
    InputDescriptor wfDesc = super.read(instanceJson, jsonReader);
    if (wfDesc.getProperty("hidden")!=null) {
      InputDescriptor prodDesc = new InputDescriptor(wfDesc);
      // A non-Boolean value, such as the string "true", still yields the new descriptor but leaves
      // hidden unset.
      if (wfDesc.getProperty("hidden") instanceof Boolean) {
        prodDesc.hidden((Boolean)wfDesc.getProperty("hidden"));
      }
      return prodDesc;
    }
    return wfDesc;
  }
  
  @Override
  public void write(InputDescriptor wfDesc, JsonWriter jsonWriter) {
    if (wfDesc instanceof InputDescriptor) {
      if (wfDesc.isHidden()) {
        // The map is created only when absent, so the put below has a map to write to; the
        // caller's descriptor is changed in place.
        if (wfDesc.getProperties()==null) {
          wfDesc.setProperties(new HashMap<>());
        }
        wfDesc.getProperties().put("hidden", true);
      }
    }
    super.write(wfDesc, jsonWriter);
  }
}
