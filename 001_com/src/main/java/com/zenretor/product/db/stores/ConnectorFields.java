/*
 * Field names used in connector documents, including those of embedded descriptors. The nested
 * interfaces follow the nesting of the documents, so joining them gives
 * connectorDescriptor.typeDescriptors._id.
 */
package com.zenretor.product.db.stores;

public interface ConnectorFields {
  String _ID = "_id";
  String ACTIONS = "actions";
  String API_VERSION = "apiVersion";
  String AUTHENTICATION = "authentication";
  String CREATE_TIME = "createTime";
  String ERRORS = "errors";
  String KEY = "key";
  String LAST_OPERATION_FAILED = "lastOperationFailed";
  String LOCATION = "location";
  String NAME = "name";
  String SCHEMA = "schema";
  String URL = "url";
  String VERSION = "version";
  String CONNECTOR_DESCRIPTOR = "connectorDescriptor";

  interface ConnectorDescriptorFields {
    String TYPE_DESCRIPTORS = "typeDescriptors";

    interface TypeDescriptorFields {
      String ID = "_id";
    }
  }
}
