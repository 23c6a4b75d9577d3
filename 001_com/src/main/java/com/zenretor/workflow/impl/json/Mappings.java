package com.zenretor.workflow.impl.json;

import com.zenretor.mongo.ObjectIdType;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;
import com.zenretor.workflow.impl.json.types.BeanMapper;
import com.zenretor.workflow.impl.json.types.PolymorphicBeanMapper;
import com.zenretor.workflow.impl.util.Reflection;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows how each type is read from and written to JSON. In this order: values (strings, numbers,
 * booleans, dates), the registered factories, enums, collections, arrays, maps, untyped values (kept as
 * JSON when read), polymorphic beans (a registered {@code @TypeName} class is assignable to the
 * type), bindings and other beans.
 */
public class Mappings {

  private static final Logger log = LoggerFactory.getLogger(Mappings.class);

  /** classpath scans by package, a scan takes long and its result does not change */
  private static final Map<String, Reflections> SCANS = new ConcurrentHashMap<>();

  protected List<JsonTypeMapperFactory> typeMapperFactories = new ArrayList<>();
  protected Map<Class<?>, TypeField> typeFields = new ConcurrentHashMap<>();
  protected Map<Type, JsonTypeMapper> typeMappers = new ConcurrentHashMap<>();
  protected Map<Class<?>, TypeMapping> typeMappings = new ConcurrentHashMap<>();
  protected Map<Class<?>, PolymorphicMapping> polymorphicMappings = new ConcurrentHashMap<>();

  public Mappings() {
    registerTypeMapperFactory(new ValueObjectMapper());
  }

  public void registerTypeMapperFactory(JsonTypeMapperFactory typeMapperFactory) {
    typeMapperFactories.add(typeMapperFactory);
    typeMappers.clear();
  }

  /** Registers a class with a {@code @TypeName} so that it can be read where a superclass is expected. */
  public void registerSubClass(Class<?> subClass) {
    TypeName typeName = subClass.getDeclaredAnnotation(TypeName.class);
    if (typeName == null) {
      throw new IllegalArgumentException(subClass.getName() + " has no @" + TypeName.class.getSimpleName());
    }
    typeFields.put(subClass, new TypeField(typeName.value()));
    polymorphicMappings.clear();
    typeMappers.clear();
  }

  /** Registers every class with a {@code @TypeName} in the package and its subpackages. */
  public void registerSubClasses(String packageName) {
    for (Class<?> subClass : scan(packageName).getTypesAnnotatedWith(TypeName.class, true)) {
      registerSubClass(subClass);
    }
  }

  /**
   * Registers every {@link JsonTypeMapperFactory} class in the package and its subpackages. Each is
   * created with its constructor that takes the owner (the mapper registering them) or else with
   * the one without parameters; factories that need another owner are left out. They are
   * registered in the order of their class names.
   */
  public void registerTypeMapperFactories(String packageName, Object owner) {
    List<Class<? extends JsonTypeMapperFactory>> factoryClasses = new ArrayList<>(scan(packageName).getSubTypesOf(JsonTypeMapperFactory.class));
    factoryClasses.sort((c1, c2) -> c1.getName().compareTo(c2.getName()));
    for (Class<? extends JsonTypeMapperFactory> factoryClass : factoryClasses) {
      if (Modifier.isAbstract(factoryClass.getModifiers())) {
        continue;
      }
      JsonTypeMapperFactory factory = createTypeMapperFactory(factoryClass, owner);
      if (factory != null) {
        registerTypeMapperFactory(factory);
      } else {
        log.debug("{} is not for {}", factoryClass.getName(), owner.getClass().getName());
      }
    }
  }

  private static JsonTypeMapperFactory createTypeMapperFactory(Class<? extends JsonTypeMapperFactory> factoryClass, Object owner) {
    try {
      for (Constructor<?> constructor : factoryClass.getConstructors()) {
        if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(owner)) {
          return (JsonTypeMapperFactory) constructor.newInstance(owner);
        }
      }
      for (Constructor<?> constructor : factoryClass.getConstructors()) {
        if (constructor.getParameterCount() == 0) {
          return (JsonTypeMapperFactory) constructor.newInstance();
        }
      }
      return null;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Couldn't create " + factoryClass.getName() + ": " + e.getMessage(), e);
    }
  }

  private static Reflections scan(String packageName) {
    return SCANS.computeIfAbsent(packageName, p -> new Reflections(p, new TypeAnnotationsScanner(), new SubTypesScanner()));
  }

  public Map<Class<?>, TypeField> getTypeFields() {
    return typeFields;
  }

  /** Static, transient, synthetic and {@code @JsonIgnore} fields are not mapped. */
  /** The key of the field in the JSON object of a clazz bean. */
  public String getJsonFieldName(Class<?> clazz, Field field) {
    return field.getName();
  }

  public boolean isIgnored(Field field) {
    int modifiers = field.getModifiers();
    return Modifier.isStatic(modifiers)
      || Modifier.isTransient(modifiers)
      || field.isSynthetic()
      || field.isAnnotationPresent(JsonIgnore.class);
  }

  public TypeMapping getTypeMapping(Type type) {
    Class<?> clazz = Reflection.getRawClass(type);
    TypeMapping typeMapping = typeMappings.get(clazz);
    if (typeMapping == null) {
      typeMapping = new TypeMapping(clazz, this);
      typeMappings.put(clazz, typeMapping);
    }
    return typeMapping;
  }

  public PolymorphicMapping getPolymorphicMapping(Type type) {
    Class<?> clazz = Reflection.getRawClass(type);
    PolymorphicMapping polymorphicMapping = polymorphicMappings.get(clazz);
    if (polymorphicMapping == null) {
      polymorphicMapping = new PolymorphicMapping(clazz, this);
      polymorphicMappings.put(clazz, polymorphicMapping);
    }
    return polymorphicMapping;
  }

  public JsonTypeMapper getTypeMapper(Type type) {
    JsonTypeMapper typeMapper = typeMappers.get(type);
    if (typeMapper == null) {
      typeMapper = createTypeMapper(type, Reflection.getRawClass(type));
      typeMappers.put(type, typeMapper);
    }
    return typeMapper;
  }

  protected JsonTypeMapper createTypeMapper(Type type, Class<?> clazz) {
    JsonTypeMapper typeMapper = getValueMapper(ClassUtils.primitiveToWrapper(clazz));
    if (typeMapper != null) {
      return typeMapper;
    }
    for (JsonTypeMapperFactory typeMapperFactory : typeMapperFactories) {
      typeMapper = typeMapperFactory.createTypeMapper(type, clazz, this);
      if (typeMapper != null) {
        return typeMapper;
      }
    }
    if (Enum.class.isAssignableFrom(clazz)) {
      return new EnumMapper(clazz.isEnum() ? clazz : clazz.getSuperclass());
    }
    if (Collection.class.isAssignableFrom(clazz)) {
      return new CollectionMapper(clazz, Reflection.getTypeArg(type, 0));
    }
    if (clazz.isArray()) {
      return new ArrayMapper(clazz.getComponentType());
    }
    if (Map.class.isAssignableFrom(clazz)) {
      return new MapMapper(clazz, Reflection.getTypeArg(type, 1));
    }
    if (clazz == Object.class) {
      return new UntypedMapper();
    }
    for (Class<?> subClass : typeFields.keySet()) {
      if (clazz.isAssignableFrom(subClass)) {
        return new PolymorphicBeanMapper(getPolymorphicMapping(clazz));
      }
    }
    if (clazz == Binding.class) {
      return new BindingMapper(getTypeMapping(clazz), Reflection.getTypeArg(type, 0));
    }
    return new BeanMapper<>(getTypeMapping(clazz));
  }

  /**
   * Returns the mapper for strings, numbers, booleans and dates, or null for other classes.
   * Dates are written as ISO text without time zone.
   */
  protected JsonTypeMapper getValueMapper(Class<?> clazz) {
    if (clazz == String.class || clazz == Boolean.class || Number.class.isAssignableFrom(clazz)) {
      return new ValueMapper(clazz);
    }
    if (clazz == LocalDateTime.class) {
      return new LocalDateTimeMapper();
    }
    if (clazz == Date.class) {
      return new DateMapper();
    }
    return null;
  }

  protected Map<String, Object> newJsonObject() {
    return new LinkedHashMap<>();
  }

  protected List<Object> newJsonArray() {
    return new ArrayList<>();
  }

  /** Returns the data type for a value, or null for values that no data type describes. */
  public DataType getTypeByValue(Object value) {
    if (value instanceof String) {
      return TextType.INSTANCE;
    } else if (value instanceof Boolean) {
      return BooleanType.INSTANCE;
    } else if (value instanceof Number) {
      return NumberType.INSTANCE;
    } else if (value instanceof LocalDateTime) {
      return DateType.DATETIME;
    } else if (value instanceof Money) {
      return MoneyType.INSTANCE;
    } else if (value instanceof ObjectId) {
      return ObjectIdType.INSTANCE;
    } else if (value instanceof List && !((List<?>) value).isEmpty()) {
      DataType elementType = getTypeByValue(((List<?>) value).get(0));
      return elementType != null ? new ListType(elementType) : null;
    }
    return null;
  }

  /**
   * Strings, booleans and the values the JSON form keeps as they are. Numbers are read as the
   * number class of the type.
   */
  public static class ValueMapper extends AbstractTypeMapper<Object> {

    protected Class<?> clazz;

    public ValueMapper(Class<?> clazz) {
      this.clazz = clazz;
    }

    @Override
    public Object read(Object json, JsonReader jsonReader) {
      if (json instanceof Number && clazz != json.getClass()) {
        Number number = (Number) json;
        if (clazz == Integer.class) {
          return number.intValue();
        } else if (clazz == Long.class) {
          return number.longValue();
        } else if (clazz == Double.class) {
          return number.doubleValue();
        } else if (clazz == Float.class) {
          return number.floatValue();
        } else if (clazz == Short.class) {
          return number.shortValue();
        } else if (clazz == Byte.class) {
          return number.byteValue();
        } else if (clazz == BigDecimal.class) {
          return new BigDecimal(number.toString());
        }
      }
      return json;
    }

    @Override
    public void write(Object value, JsonWriter jsonWriter) {
      jsonWriter.writeJson(value);
    }
  }

  static class LocalDateTimeMapper extends AbstractTypeMapper<LocalDateTime> {

    @Override
    public LocalDateTime read(Object json, JsonReader jsonReader) {
      return ISODateTimeFormat.dateTimeParser().parseLocalDateTime((String) json);
    }

    @Override
    public void write(LocalDateTime value, JsonWriter jsonWriter) {
      jsonWriter.writeString(value.toString());
    }
  }

  /** Dates (e.g. in raw Mongo values) are written like LocalDateTimes. */
  static class DateMapper extends AbstractTypeMapper<Date> {

    @Override
    public Date read(Object json, JsonReader jsonReader) {
      return ISODateTimeFormat.dateTimeParser().parseLocalDateTime((String) json).toDate();
    }

    @Override
    public void write(Date value, JsonWriter jsonWriter) {
      jsonWriter.writeString(new LocalDateTime(value).toString());
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  static class EnumMapper extends AbstractTypeMapper<Enum> {

    protected Class enumClass;

    EnumMapper(Class<?> enumClass) {
      this.enumClass = enumClass;
    }

    @Override
    public Enum read(Object json, JsonReader jsonReader) {
      return Enum.valueOf(enumClass, (String) json);
    }

    @Override
    public void write(Enum value, JsonWriter jsonWriter) {
      jsonWriter.writeString(value.name());
    }
  }

  /** Lists, sets and other collections; interfaces are read as ArrayList or LinkedHashSet. */
  static class CollectionMapper extends AbstractTypeMapper<Collection<Object>> {

    protected Class<?> clazz;
    protected Type elementType;

    CollectionMapper(Class<?> clazz, Type elementType) {
      this.clazz = clazz;
      this.elementType = elementType != null ? elementType : Object.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<Object> read(Object json, JsonReader jsonReader) {
      Collection<Object> collection;
      if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
        collection = (Collection<Object>) newInstance(clazz);
      } else if (Set.class.isAssignableFrom(clazz)) {
        collection = new LinkedHashSet<>();
      } else {
        collection = new ArrayList<>();
      }
      for (Object jsonElement : (Collection<Object>) json) {
        collection.add(jsonReader.readObject(jsonElement, elementType));
      }
      return collection;
    }

    @Override
    public void write(Collection<Object> collection, JsonWriter jsonWriter) {
      List<Object> jsonArray = jsonWriter.newJsonArray();
      for (Object element : collection) {
        jsonArray.add(jsonWriter.toJson(element));
      }
      jsonWriter.writeJson(jsonArray);
    }
  }

  /** Arrays, written as JSON arrays; untyped values read them back as lists. */
  static class ArrayMapper extends AbstractTypeMapper<Object> {

    protected Class<?> componentType;

    ArrayMapper(Class<?> componentType) {
      this.componentType = componentType;
    }

    @Override
    public Object read(Object json, JsonReader jsonReader) {
      List<?> jsonArray = (List<?>) json;
      Object array = Array.newInstance(componentType, jsonArray.size());
      for (int i = 0; i < jsonArray.size(); i++) {
        Array.set(array, i, jsonReader.readObject(jsonArray.get(i), componentType));
      }
      return array;
    }

    @Override
    public void write(Object array, JsonWriter jsonWriter) {
      List<Object> jsonArray = jsonWriter.newJsonArray();
      for (int i = 0; i < Array.getLength(array); i++) {
        jsonArray.add(jsonWriter.toJson(Array.get(array, i)));
      }
      jsonWriter.writeJson(jsonArray);
    }
  }

  /** Maps with string keys; interfaces are read as LinkedHashMap. */
  static class MapMapper extends AbstractTypeMapper<Map<String, Object>> {

    protected Class<?> clazz;
    protected Type valueType;

    MapMapper(Class<?> clazz, Type valueType) {
      this.clazz = clazz;
      this.valueType = valueType != null ? valueType : Object.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> read(Object json, JsonReader jsonReader) {
      Map<String, Object> map = clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())
        ? new LinkedHashMap<>()
        : (Map<String, Object>) newInstance(clazz);
      for (Map.Entry<String, Object> jsonEntry : ((Map<String, Object>) json).entrySet()) {
        map.put(jsonEntry.getKey(), jsonReader.readObject(jsonEntry.getValue(), valueType));
      }
      return map;
    }

    @Override
    public void write(Map<String, Object> map, JsonWriter jsonWriter) {
      Map<String, Object> jsonObject = jsonWriter.newJsonObject();
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        if (entry.getValue() != null) {
          jsonObject.put(String.valueOf(entry.getKey()), jsonWriter.toJson(entry.getValue()));
        }
      }
      jsonWriter.writeJson(jsonObject);
    }
  }

  /**
   * Values declared as Object are read back as the JSON as it is. (They are written with the
   * mapper of their class; only a plain Object comes here.)
   */
  static class UntypedMapper extends AbstractTypeMapper<Object> {

    @Override
    public Object read(Object json, JsonReader jsonReader) {
      return json;
    }

    @Override
    public void write(Object value, JsonWriter jsonWriter) {
      jsonWriter.writeJson(jsonWriter.newJsonObject());
    }
  }

  /**
   * Reads the fixed value of a binding as its declared type argument (a user id of a
   * Binding&lt;ObjectId&gt; as an ObjectId), or where that is Object as the value type of its data type.
   */
  static class BindingMapper extends BeanMapper<Binding<?>> {

    protected Type valueType;

    BindingMapper(TypeMapping typeMapping, Type valueType) {
      super(typeMapping);
      this.valueType = valueType != null && Reflection.getRawClass(valueType) != Object.class ? valueType : null;
    }

    @Override
    public Binding<?> read(Object json, JsonReader jsonReader) {
      Binding<?> binding = super.read(json, jsonReader);
      Type type = valueType != null ? valueType : binding.getType() != null ? binding.getType().getValueType() : null;
      if (binding.getValue() != null && type != null) {
        binding.setValue(jsonReader.readObject(binding.getValue(), type));
      }
      return binding;
    }
  }

  static Object newInstance(Class<?> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Couldn't create a " + clazz.getName() + ": " + e.getMessage(), e);
    }
  }
}
