/*
 * Reads activities from MongoDB documents through the polymorphic bean mapping. It then converts
 * the raw access property into an AccessControlList with the product MongoMapper and attaches it
 * with AccessControlList.setAccess. Writing is left to the parent mapper.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.json.JsonReader;
import com.zenretor.workflow.impl.json.PolymorphicMapping;
import com.zenretor.workflow.impl.json.types.PolymorphicBeanMapper;
import com.mongodb.BasicDBObject;

public class ActivityMongoMapper extends PolymorphicBeanMapper {

	MongoMapper productMongoMapper;
	
	public ActivityMongoMapper(PolymorphicMapping mapping, MongoMapper productMongoMapper) {
    super(mapping);
    this.productMongoMapper = productMongoMapper;
  }
	
	@Override
	public Activity read(Object itemJson, JsonReader jsonReader) {
	  Activity activity = (Activity) super.read(itemJson, jsonReader);
	  // The cast expects the access property to be a BasicDBObject as loaded from the database.
	  // Any other type throws ClassCastException.
	  BasicDBObject dbAccess = (BasicDBObject) activity.getProperty("access");
	  if (dbAccess!=null) {
      AccessControlList access = productMongoMapper.read(dbAccess, AccessControlList.class);
      AccessControlList.setAccess(activity, access);
	  }
		return activity;
	}

}
