package com.zenretor.workflow.impl.data.types;

import com.zenretor.mongo.ObjectIdType;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.DataTypeService;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * A type whose values are Java beans of the value type of the API type. Each bean field is a field
 * of the type, typed from its Java type where that maps to a data type (text, numbers, booleans,
 * dates, money, ids and lists of these). Subclasses change or add fields in initializeFields().
 */
public class JavaBeanTypeImpl<T extends DataType> extends AbstractDataType<T> {

  /** By field key; filled when the dependencies are set. */
  protected Map<String,ObjectFieldImpl> fields;

  /** Takes any data type, as some API types declare their shared instance as a DataType. */
  @SuppressWarnings("unchecked")
  public JavaBeanTypeImpl(DataType type) {
    super((T) type);
  }

  @Override
  public void setDependencies(Dependencies dependencies) {
    super.setDependencies(dependencies);
    initializeFields();
  }

  /** Reads the fields of the bean class and its superclasses, leaving out static, transient and ignored ones. */
  protected void initializeFields() {
    fields = new LinkedHashMap<>();
    DataTypeService dataTypeService = dependencies.get(DataTypeService.class);
    for (Class<?> beanClass = getBeanClass(); beanClass != null && beanClass != Object.class; beanClass = beanClass.getSuperclass()) {
      for (Field field : beanClass.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
            || field.isAnnotationPresent(JsonIgnore.class) || fields.containsKey(field.getName())) {
          continue;
        }
        field.setAccessible(true);
        ObjectFieldImpl objectField = new ObjectFieldImpl(field.getName(), dataTypeService.createDataType(getFieldDataType(field.getGenericType())));
        objectField.field = field;
        fields.put(objectField.name, objectField);
      }
    }
  }

  protected Class<?> getBeanClass() {
    Type valueType = type != null ? type.getValueType() : null;
    if (valueType instanceof ParameterizedType) {
      valueType = ((ParameterizedType) valueType).getRawType();
    }
    return valueType instanceof Class ? (Class<?>) valueType : null;
  }

  /** The API type for values of the Java type, or null when there is none. */
  protected DataType getFieldDataType(Type javaType) {
    if (javaType instanceof ParameterizedType) {
      ParameterizedType parameterizedType = (ParameterizedType) javaType;
      Type rawType = parameterizedType.getRawType();
      if (rawType instanceof Class && Collection.class.isAssignableFrom((Class<?>) rawType)
          && parameterizedType.getActualTypeArguments().length == 1) {
        DataType elementType = getFieldDataType(parameterizedType.getActualTypeArguments()[0]);
        return elementType != null ? new ListType(elementType) : null;
      }
      return null;
    }
    if (!(javaType instanceof Class)) {
      return null;
    }
    Class<?> javaClass = (Class<?>) javaType;
    if (javaClass == String.class) {
      return TextType.INSTANCE;
    }
    if (javaClass == Boolean.class || javaClass == boolean.class) {
      return BooleanType.INSTANCE;
    }
    if (Number.class.isAssignableFrom(javaClass) || (javaClass.isPrimitive() && javaClass != char.class && javaClass != void.class)) {
      return NumberType.INSTANCE;
    }
    if (javaClass == LocalDateTime.class) {
      return DateType.DATETIME;
    }
    if (javaClass == Money.class) {
      return MoneyType.INSTANCE;
    }
    if (javaClass == ObjectId.class) {
      return ObjectIdType.INSTANCE;
    }
    return null;
  }

  /** The field's value with the field's type; null for an unknown field. */
  @Override
  public TypedValueImpl dereference(Object value, String fieldName, WorkflowInstanceImpl workflowInstance) {
    ObjectFieldImpl field = fields != null ? fields.get(fieldName) : null;
    if (field == null) {
      return null;
    }
    return new TypedValueImpl(field.dataType, field.getValue(value));
  }

  @Override
  public DataTypeImpl parseDereference(String fieldName, WorkflowParser parser) {
    ObjectFieldImpl field = fields != null ? fields.get(fieldName) : null;
    return field != null ? field.dataType : null;
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
