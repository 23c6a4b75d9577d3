/*
 * Declares the "file" data type, whose values are File objects; INSTANCE is the shared descriptor
 * passed to FileTypeImpl and FileIdTypeImpl.
 */
package com.zenretor.product.types;

import com.zenretor.controllers.model.File;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.DataType;

import java.lang.reflect.Type;

@TypeName ("file")
public class FileType extends DataType {

    public static final FileType INSTANCE = new FileType();

    @Override
    public Type getValueType() {
      return File.class;
    }

}
