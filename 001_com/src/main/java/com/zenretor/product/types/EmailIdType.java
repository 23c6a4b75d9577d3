package com.zenretor.product.types;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

/**
 * Serialized as "emailId"; the value is the ObjectId of a stored email.
 */
@TypeName("emailId")
public class EmailIdType extends DataType {

  public static final EmailIdType INSTANCE = new EmailIdType();

  @Override
  public Type getValueType() {
    return ObjectId.class;
  }
}
