/*
 * Carries a "hidden" flag both ways between an output descriptor's hidden setting and its property
 * map during JSON reading and writing.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.JsonWriter;
import com.zenretor.workflow.impl.json.TypeMapping;
import com.zenretor.workflow.impl.json.types.BeanMapper;

import java.util.HashMap;

public class OutputDescriptorMapper extends BeanMapper<OutputDescriptor> {

  public OutputDescriptorMapper(TypeMapping typeMapping) {
    super(typeMapping);
  }

  @Override
  public OutputDescriptor read(Object jsonValue, JsonReader jsonReader) {
    OutputDescriptor descriptor = super.read(jsonValue, jsonReader);
    // Without a "hidden" property the bean-mapped descriptor is returned as is; otherwise a new
    // descriptor built from it is returned, and a non-Boolean value leaves its hidden setting
    // unset.
    if (descriptor.getProperty("hidden") != null) {
      OutputDescriptor prodDesc = new OutputDescriptor(descriptor);
      if (descriptor.getProperty("hidden") instanceof Boolean) {
        prodDesc.hidden((Boolean) descriptor.getProperty("hidden"));
      }
      return prodDesc;
    }
    return descriptor;
  }
  
  @Override
  public void write(OutputDescriptor descriptor, JsonWriter jsonWriter) {
    
    if (descriptor instanceof OutputDescriptor) { 
      // The entry goes into the caller's own descriptor before serialization, so it stays
      // afterwards; a false flag adds nothing.
      if (descriptor.isHidden()) {
        if (descriptor.getProperties() == null) {
          descriptor.setProperties(new HashMap<>());
        }
        descriptor.getProperties().put("hidden", true);
      }
    }
    super.write(descriptor, jsonWriter);
  }

}
