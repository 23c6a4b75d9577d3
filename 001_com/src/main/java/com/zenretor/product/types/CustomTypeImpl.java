/*
 * Works with values of a custom type: each value is a map from field key to value. The field's
 * type and label come from the type descriptor named by the CustomType's id. Every dereference and
 * label call reads that descriptor from TypeDescriptorStore again. isStatic returns false.
 */
package com.zenretor.product.types;

import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public class CustomTypeImpl extends AbstractDataType<CustomType> {

  TypeDescriptorStore typeDescriptorStore;
  DataTypeService dataTypeService;

  public CustomTypeImpl() {
    super(new CustomType());
  }

  public CustomTypeImpl(CustomType customType) {
    super(customType);
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    this.typeDescriptorStore = dependencies.get(TypeDescriptorStore.class);
    this.dataTypeService = dependencies.get(DataTypeService.class);
  }

  @Override
  public TypedValueImpl dereference(Object value, String fieldKey, WorkflowInstanceImpl workflowInstance) {
    // A non-null value must be a Map<String,Object>; any other object makes the cast fail.
    if (value==null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    Map<String,Object> mapValue = (Map<String, Object>) value;
    Object fieldValue = mapValue.get(fieldKey);
    TypeDescriptorField field = findTypeDescriptorField(fieldKey);
    // A key the descriptor does not define still returns the raw map value, but with a null type.
    DataTypeImpl fieldTypeImpl = field!=null ? dataTypeService.createDataType(field.type) : null;
    return new TypedValueImpl(fieldTypeImpl, fieldValue);
  }

  protected TypeDescriptorField findTypeDescriptorField(String fieldKey) {
    // A null result from the store, for example an unknown id, makes every field lookup return
    // null.
    ObjectId typeDescriptorId = type.getId();
    TypeDescriptor typeDescriptor = typeDescriptorStore.findById(typeDescriptorId);
    return typeDescriptor!=null ? findField(typeDescriptor.fields, fieldKey) : null;
  }

  private TypeDescriptorField findField(List<TypeDescriptorField> fields, String fieldKey) {
    // Keys are matched exactly and the first match wins, so a duplicate key in the descriptor is
    // never reached.
    if (fields!=null && fieldKey!=null) {
      for (TypeDescriptorField field:fields) {
        if (fieldKey.equals(field.key)) {
          return field;
        }
      }
    }
    return null;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public String getFieldLabel(String fieldKey) {
    TypeDescriptorField field = findTypeDescriptorField(fieldKey);
    if (field!=null && field.getName()!=null) {
      return field.getName();
    }
    // Falls back to the raw key when the field is missing or has no name, so "amount" is labelled
    // "amount".
    return fieldKey;
  }
}
