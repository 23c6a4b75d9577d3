package com.zenretor.product.types;

import com.zenretor.model.Group;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

/**
 * Serialized as "group"; the value is a Group bean.
 */
@TypeName("group")
public class GroupType extends DataType {

  public static final GroupType INSTANCE = new GroupType();

  @Override
  public Type getValueType() {
    return Group.class;
  }
}
