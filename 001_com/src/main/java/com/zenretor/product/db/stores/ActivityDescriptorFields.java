/*
 * Names the MongoDB fields of activity descriptor documents; ID is Mongo's _id, and DELETED marks
 * descriptors that are soft-deleted.
 */
package com.zenretor.product.db.stores;

public interface ActivityDescriptorFields {
  String ORGANIZATION_ID = "organizationId";
  String KEY = "key";
  String NAME = "name";
  String DESCRIPTION = "description";
  String API_KEY = "apiKey";
  String TARGET_URLS = "targetUrls";
  String ID = "_id";
  String DESCRIPTOR_ID = "descriptorId";
  String INPUT_DESCRIPTORS = "inputDescriptors";
  String DELETED = "deleted";
  String FORM = "form";
}
