package com.zenretor.product.types;

import com.zenretor.model.Email;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

/**
 * Serialized as "email"; the value is an Email bean.
 */
@TypeName("email")
public class EmailType extends DataType {

  public static final EmailType INSTANCE = new EmailType();

  @Override
  public Type getValueType() {
    return Email.class;
  }
}
