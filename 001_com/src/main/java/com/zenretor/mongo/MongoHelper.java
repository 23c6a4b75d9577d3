package com.zenretor.mongo;

import com.zenretor.workflow.api.model.WorkflowId;

import org.bson.types.ObjectId;

/**
 * Conversions between ids as the engine and the product pass them around and MongoDB ObjectIds.
 */
public class MongoHelper {

  /**
   * An ObjectId is returned as it is; text and workflow ids are parsed. Null, text that is no valid
   * ObjectId and values of any other type give null.
   */
  public static ObjectId toObjectId(Object value) {
    if (value instanceof ObjectId) {
      return (ObjectId) value;
    }
    if (value instanceof WorkflowId) {
      return toObjectId(((WorkflowId) value).getInternal());
    }
    if (value instanceof String && ObjectId.isValid((String) value)) {
      return new ObjectId((String) value);
    }
    return null;
  }
}
