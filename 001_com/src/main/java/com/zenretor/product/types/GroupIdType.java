/*
 * Declares the "groupId" data type, whose values are MongoDB ObjectIds naming groups; INSTANCE is
 * a shared descriptor.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

@TypeName("groupId")
public class GroupIdType extends DataType {

  public static final GroupIdType INSTANCE = new GroupIdType();

  @Override
  public Type getValueType() {
    return ObjectId.class;
  }
}
