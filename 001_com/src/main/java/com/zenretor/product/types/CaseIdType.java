/*
 * Declares the "caseId" workflow data type, whose values are MongoDB ObjectIds that identify
 * cases.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

@TypeName("caseId")
public class CaseIdType extends DataType {

  public static final CaseIdType INSTANCE = new CaseIdType();

  @Override
  public Type getValueType() {
    return ObjectId.class;
  }
}
