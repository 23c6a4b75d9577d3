/*
 * Treats File beans as a workflow data type with readable field labels, and makes the owner field
 * resolve to a user.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.impl.data.types.JavaBeanTypeImpl;

public class FileTypeImpl extends JavaBeanTypeImpl<FileType> {

  public FileTypeImpl() {
    super(FileType.INSTANCE);
  }

  public boolean isStatic() {
    return true;
  }

  /** Makes the owner field dereference as a user id. */
  @Override
  protected void initializeFields() {
    super.initializeFields();
    // This needs the inherited fields map to have an "ownerId" entry; the user id type is
    // configured with this type's current dependencies.
    fields.get("ownerId").setDataType(new UserIdTypeImpl().configuration(dependencies));
  }

  @Override
  public String getFieldLabel(String field) {
    switch (field) {
      case "caseId":
        return "Case";
      case "contentType":
        return "Content type";
      case "created":
        return "Created";
      case "name":
        return "File name";
      case "ownerId":
        return "Owner";
      case "sizeInBytes":
        return "Size in bytes";
      default:
        // Fields not listed above fall back to the inherited labelling.
        return super.getFieldLabel(field);
    }
  }

}
