package com.zenretor.workflow.impl.bpmn;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnTypeChildElement;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.ParseIssue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows which classes BPMN elements are read into. There is no registration: the classes are
 * found on the classpath by their annotations. Activities name their BPMN element with
 * {@link BpmnElement} (told apart by {@link BpmnTypeAttribute} or {@link BpmnTypeChildElement}
 * where several share it), conditions name their extension element with {@link BpmnElement}, and
 * the type attributes of polymorphic extension elements hold {@link TypeName}s.
 */
public class BpmnMappings {

  static Logger log = LoggerFactory.getLogger(BpmnMappings.class);

  private static final String SCANNED_PACKAGE = "com.zenretor";
  private static final String ENGINE_PACKAGE = "com.zenretor.workflow.";

  /** activity mappings by BPMN element name, engine classes first */
  protected Map<String, List<BpmnTypeMapping>> activityMappings = new HashMap<>();
  /** condition classes by extension element name */
  protected Map<String, Class<?>> conditionClasses = new HashMap<>();
  /** classes by type name; several hierarchies may use the same name */
  protected Map<String, List<Class<?>>> typeNameClasses = new HashMap<>();

  public BpmnMappings() {
    Reflections reflections = new Reflections(new ConfigurationBuilder()
      .forPackages(SCANNED_PACKAGE)
      .filterInputsBy(new FilterBuilder().includePackage(SCANNED_PACKAGE))
      .setScanners(new TypeAnnotationsScanner(), new SubTypesScanner()));
    for (Class<?> type : sort(reflections.getTypesAnnotatedWith(BpmnElement.class, true))) {
      BpmnElement bpmnElement = type.getDeclaredAnnotation(BpmnElement.class);
      if (bpmnElement == null || Modifier.isAbstract(type.getModifiers())) {
        continue;
      }
      if (Activity.class.isAssignableFrom(type)) {
        addActivityMapping(type, bpmnElement);
      } else if (Condition.class.isAssignableFrom(type)) {
        conditionClasses.putIfAbsent(bpmnElement.value(), type);
      }
    }
    for (Class<?> type : sort(reflections.getTypesAnnotatedWith(TypeName.class, true))) {
      TypeName typeName = type.getDeclaredAnnotation(TypeName.class);
      if (typeName != null && !Modifier.isAbstract(type.getModifiers())) {
        typeNameClasses.computeIfAbsent(typeName.value(), key -> new ArrayList<>()).add(type);
      }
    }
    log.debug("BPMN mappings: {} activity elements, {} conditions, {} type names",
      activityMappings.size(), conditionClasses.size(), typeNameClasses.size());
  }

  /** Engine classes come first, so they win over product classes mapped to the same element. */
  private static List<Class<?>> sort(Set<Class<?>> types) {
    List<Class<?>> sorted = new ArrayList<>(types);
    sorted.sort(Comparator.comparing((Class<?> type) -> !type.getName().startsWith(ENGINE_PACKAGE))
      .thenComparing(Class::getName));
    return sorted;
  }

  private void addActivityMapping(Class<?> type, BpmnElement bpmnElement) {
    BpmnTypeMapping mapping = new BpmnTypeMapping();
    mapping.type = type;
    mapping.bpmnElement = bpmnElement.value();
    BpmnTypeAttribute typeAttribute = type.getDeclaredAnnotation(BpmnTypeAttribute.class);
    if (typeAttribute != null) {
      mapping.typeAttribute = typeAttribute.attribute();
      mapping.typeAttributeValue = typeAttribute.value();
    }
    BpmnTypeChildElement typeChildElement = type.getDeclaredAnnotation(BpmnTypeChildElement.class);
    if (typeChildElement != null) {
      mapping.typeChildElement = typeChildElement.value();
      mapping.typeChildElementRequired = typeChildElement.required();
    }
    activityMappings.computeIfAbsent(mapping.bpmnElement, key -> new ArrayList<>()).add(mapping);
  }

  /**
   * The mapping of the element with the given local name that is told by its name alone, else the
   * first mapping of that element; null if no class is mapped to it.
   */
  public BpmnTypeMapping getBpmnTypeMapping(String bpmnElement) {
    List<BpmnTypeMapping> mappings = activityMappings.get(bpmnElement);
    if (mappings == null) {
      return null;
    }
    for (BpmnTypeMapping mapping : mappings) {
      if (mapping.isDefault()) {
        return mapping.copy();
      }
    }
    return mappings.get(0).copy();
  }

  /**
   * The mapping for the given BPMN element: the one whose type attribute value the element has,
   * else one whose required child element it has, else the one told by the element name alone.
   * Null for elements of other namespaces and elements no class is mapped to. A type attribute
   * value that names no class is reported to the reader when the element is read as the default
   * class of its name.
   */
  public BpmnTypeMapping getBpmnTypeMapping(XmlElement xml, BpmnReaderImpl bpmnReader) {
    List<BpmnTypeMapping> mappings = activityMappings.get(xml.getLocalBPMNName());
    if (mappings == null) {
      return null;
    }
    BpmnTypeMapping defaultMapping = null;
    String unknownTypeValue = null;
    for (BpmnTypeMapping mapping : mappings) {
      if (mapping.typeAttribute != null) {
        String value = xml.getAttribute(Bpmn.ZENRETOR_URI, mapping.typeAttribute);
        if (mapping.typeAttributeValue.equals(value)) {
          return mapping.copy();
        }
        unknownTypeValue = value != null ? value : unknownTypeValue;
      }
    }
    for (BpmnTypeMapping mapping : mappings) {
      if (mapping.typeChildElementRequired && xml.getElement(Bpmn.BPMN_URI, mapping.typeChildElement) != null) {
        return mapping.copy();
      }
      if (defaultMapping == null && mapping.isDefault()) {
        defaultMapping = mapping;
      }
    }
    if (defaultMapping == null) {
      return null;
    }
    if (unknownTypeValue != null) {
      bpmnReader.issues.add(new ParseIssue(ParseIssue.IssueType.warning,
        "Unknown type '" + unknownTypeValue + "' of BPMN element '" + xml.localName + "'; it is read as " + defaultMapping.type.getSimpleName(),
        new String[] { unknownTypeValue, xml.localName }));
    }
    return defaultMapping.copy();
  }

  /** The condition class mapped to the extension element with the given name, or null. */
  public Class<?> getConditionClass(String elementName) {
    return conditionClasses.get(elementName);
  }

  /** The class with the given type name that is the base type or one of its subclasses, or null. */
  @SuppressWarnings("unchecked")
  public <T> Class<? extends T> getTypeNameClass(Class<T> baseType, String typeName) {
    List<Class<?>> types = typeNameClasses.get(typeName);
    if (types != null) {
      for (Class<?> type : types) {
        if (baseType.isAssignableFrom(type)) {
          return (Class<? extends T>) type;
        }
      }
    }
    return null;
  }

  /**
   * The fields a condition is written with: its bindings, nested conditions and lists of nested
   * conditions, from the base class down.
   */
  public static List<Field> getConditionFields(Class<?> conditionClass) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> type = conditionClass; type != null && type != Condition.class; type = type.getSuperclass()) {
      List<Field> declared = new ArrayList<>();
      for (Field field : type.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
            && (Binding.class.isAssignableFrom(field.getType())
                || Condition.class.isAssignableFrom(field.getType())
                || isConditionList(field))) {
          declared.add(field);
        }
      }
      fields.addAll(0, declared);
    }
    return fields;
  }

  private static boolean isConditionList(Field field) {
    Type type = field.getGenericType();
    if (List.class.isAssignableFrom(field.getType()) && type instanceof ParameterizedType) {
      Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
      return elementType instanceof Class && Condition.class.isAssignableFrom((Class<?>) elementType);
    }
    return false;
  }
}
