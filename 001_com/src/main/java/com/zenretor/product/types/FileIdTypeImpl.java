/*
 * Resolves a stored file id into the file it names, for workflow expressions and for text output.
 * setDependencies, or configuration, which calls it and returns this, has to run first: it builds
 * the file and text type helpers that dereference and getFieldLabel delegate to. dereference turns
 * the value into an ObjectId and answers "id" without a lookup. For any other field it loads the
 * GridFS file through FileSystem, wraps it in File, and returns the whole file for "*" or passes
 * other fields to the file type. convertInternalToText does the same lookup but keeps only the
 * file name.
 */
package com.zenretor.product.types;

import com.zenretor.controllers.model.File;
import com.zenretor.db.FileSystem;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.template.Hints;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;
import com.mongodb.gridfs.GridFSDBFile;

import org.bson.types.ObjectId;

public class FileIdTypeImpl extends AbstractDataType<FileIdType> {

  protected FileTypeImpl fileTypeImpl;
  protected TextTypeImpl textTypeImpl;

  public FileIdTypeImpl() {
    super(FileIdType.INSTANCE);
  }

  public FileIdTypeImpl(FileIdType type) {
    super(type);
  }

  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    DataTypeService dataTypeService = this.dependencies.get(DataTypeService.class);
    this.fileTypeImpl = (FileTypeImpl) dataTypeService.createDataType(FileType.INSTANCE);
    this.textTypeImpl = (TextTypeImpl) dataTypeService.createDataType(TextType.INSTANCE);
  }

  public FileIdTypeImpl configuration(Dependencies dependencies) {
    setDependencies(dependencies);
    return this;
  }

  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    ObjectId fileId = MongoHelper.toObjectId(value);

    if ("id".equals(fieldName)) {
      // A null id gives a null text value; the "id" field never touches the file system, so it
      // works even when no file exists for the id.
      return new TypedValueImpl(textTypeImpl, fileId!=null ? fileId.toString() : null);
    }

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    // With no id or no stored file, file stays null, and that null is still wrapped or
    // dereferenced by the file type.
    GridFSDBFile dbfile = (fileId != null ? fileSystem.findById(fileId) : null);
    File file = (dbfile!=null ? new File(dbfile) : null);

    if ("*".equals(fieldName)) {
      return new TypedValueImpl(fileTypeImpl, file);
    }
    return fileTypeImpl.dereference(file, fieldName, workflowInstance);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    ObjectId fileId = MongoHelper.toObjectId(value);

    FileSystem fileSystem = dependencies.get(FileSystem.class);
    GridFSDBFile dbfile = (fileId != null ? fileSystem.findById(fileId) : null);

    // When there is no id or no stored file, the fixed marker text is returned instead of null.
    return (dbfile != null ? dbfile.getFilename() : "file-not-found");
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  public String validateInternalValue(Object internalValue) {
    // Only the Java type is checked, not whether a file exists; null means valid, otherwise a
    // translated message is returned.
    if (!(internalValue instanceof ObjectId)) {
      return I18nUtil.i18n("File ID type values must be of type ObjectId.");
    }
    return null;
  }

  @Override
  public String getFieldLabel(String field) {
    // Labels come from the file type, so for example "ownerId" shows as "Owner".
    return fileTypeImpl.getFieldLabel(field);
  }

}
