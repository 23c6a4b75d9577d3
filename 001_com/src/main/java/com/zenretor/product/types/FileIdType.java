package com.zenretor.product.types;

import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

/**
 * Serialized as "fileId"; the value is the ObjectId of a stored file.
 */
@TypeName("fileId")
public class FileIdType extends DataType {

  public static final FileIdType INSTANCE = new FileIdType();

  @Override
  public Type getValueType() {
    return ObjectId.class;
  }
}
