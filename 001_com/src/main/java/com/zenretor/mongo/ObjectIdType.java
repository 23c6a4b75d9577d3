/*
 * Declares the data type named "oid", whose values are BSON ObjectIds. INSTANCE is the shared
 * instance that its implementation binds to.
 */
package com.zenretor.mongo;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

@TypeName("oid")
public class ObjectIdType extends DataType {
  
  public static final ObjectIdType INSTANCE = new ObjectIdType();

  public ObjectIdType() {
  }
  
  @Override
  public Type getValueType() {
    return ObjectId.class;
  }
}
