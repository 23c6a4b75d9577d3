/*
 * Declares the "case" workflow data type, whose values are Case objects.
 */
package com.zenretor.product.types;

import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

@TypeName("case")
public class CaseType extends DataType {

  public static final DataType INSTANCE = new CaseType();

  @Override
  public Type getValueType() {
    return Case.class;
  }
}
