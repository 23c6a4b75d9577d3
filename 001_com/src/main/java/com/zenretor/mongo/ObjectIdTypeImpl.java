/*
 * Implements the ObjectId data type around the shared ObjectIdType instance. Text conversion is
 * the value's toString, so a null value throws.
 */
package com.zenretor.mongo;

import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

public class ObjectIdTypeImpl extends AbstractDataType<ObjectIdType> {

  public ObjectIdTypeImpl() {
    super(ObjectIdType.INSTANCE);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    return value.toString();
  }
}
