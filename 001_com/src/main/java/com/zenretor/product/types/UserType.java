/*
 * Declares the "user" data type, whose values are User objects; INSTANCE is the shared descriptor
 * used by UserTypeImpl and UserIdTypeImpl.
 */
package com.zenretor.product.types;

import com.zenretor.model.User;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

@TypeName("user")
public class UserType extends DataType {

  public static final UserType INSTANCE = new UserType();

  @Override
  public Type getValueType() {
    return User.class;
  }

}
