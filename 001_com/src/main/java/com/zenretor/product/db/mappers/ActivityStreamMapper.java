/*
 * Reads activities from stream JSON through the polymorphic bean mapping. It then converts the
 * access property into an AccessControlList with the StreamMapper and attaches it with
 * AccessControlList.setAccess. Writing is left to the parent mapper.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.PolymorphicMapping;
import com.zenretor.workflow.impl.json.types.PolymorphicBeanMapper;

public class ActivityStreamMapper extends PolymorphicBeanMapper {

	StreamMapper streamMapper;
	
	public ActivityStreamMapper(PolymorphicMapping mapping, StreamMapper streamMapper) {
    super(mapping);
    this.streamMapper = streamMapper;
  }
	
	@Override
	public Activity read(Object itemJson, JsonReader jsonReader) {
	  Activity activity = (Activity) super.read(itemJson, jsonReader);
	  // Unlike the MongoDB mapper, the property is not cast, so any JSON shape is handed to the
	  // StreamMapper.
	  Object json = activity.getProperty("access");
	  if (json!=null) {
      AccessControlList access = streamMapper.readJsonObject(json, AccessControlList.class);
      AccessControlList.setAccess(activity, access);
	  }
		return activity;
	}
}
