package com.zenretor.workflow.impl.data;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.types.ListTypeImpl;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the runtime type of an API data type. The implementation of an API type class is the
 * class with the same name plus "Impl" in the same package (e.g. GroupIdType and GroupIdTypeImpl)
 * or, for the built-in types, in impl.data.types; superclasses of the API class are tried next.
 * A type without an implementation gets the default behaviour of {@link AbstractDataType}.
 */
public class DataTypeService implements WorkflowParser.DataTypeFactory {

  private static final Logger log = LoggerFactory.getLogger(DataTypeService.class);

  static final String BUILT_IN_TYPES_PACKAGE = "com.zenretor.workflow.impl.data.types.";

  protected Dependencies dependencies;

  public DataTypeService(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /** A new runtime type for the API type, with its dependencies set; null for null. */
  @Override
  public DataTypeImpl<?> createDataType(DataType type) {
    if (type == null) {
      return null;
    }
    AbstractDataType<?> dataTypeImpl;
    if (type instanceof ListType) {
      dataTypeImpl = new ListTypeImpl(createDataType(((ListType) type).getElementType()));
    } else {
      dataTypeImpl = instantiate(findImplementationClass(type.getClass()), type);
    }
    dataTypeImpl.setDependencies(dependencies);
    return dataTypeImpl;
  }

  protected Class<?> findImplementationClass(Class<?> apiClass) {
    for (Class<?> type = apiClass; type != null && DataType.class.isAssignableFrom(type); type = type.getSuperclass()) {
      Class<?> implementationClass = loadClass(type.getName() + "Impl", type);
      if (implementationClass == null) {
        implementationClass = loadClass(BUILT_IN_TYPES_PACKAGE + type.getSimpleName() + "Impl", type);
      }
      if (implementationClass != null && AbstractDataType.class.isAssignableFrom(implementationClass)) {
        return implementationClass;
      }
    }
    return null;
  }

  protected Class<?> loadClass(String className, Class<?> apiClass) {
    try {
      return Class.forName(className, true, apiClass.getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Uses the constructor that takes the API type if there is one, so the runtime type keeps the
   * API type's settings; otherwise the no-argument constructor, after which the runtime type gets
   * the API type when it is of the class it expects.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected AbstractDataType<?> instantiate(Class<?> implementationClass, DataType type) {
    if (implementationClass == null) {
      log.debug("No implementation for data type " + type.getClass().getName());
      return new AbstractDataType<DataType>(type) {
      };
    }
    try {
      for (Constructor<?> constructor : implementationClass.getConstructors()) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        if (parameterTypes.length == 1 && parameterTypes[0].isInstance(type)) {
          return (AbstractDataType<?>) constructor.newInstance(type);
        }
      }
      AbstractDataType dataTypeImpl = (AbstractDataType) implementationClass.getConstructor().newInstance();
      if (dataTypeImpl.type == null || dataTypeImpl.type.getClass() == type.getClass()) {
        dataTypeImpl.type = type;
      }
      return dataTypeImpl;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Couldn't instantiate " + implementationClass.getName() + ": " + e, e);
    }
  }
}
