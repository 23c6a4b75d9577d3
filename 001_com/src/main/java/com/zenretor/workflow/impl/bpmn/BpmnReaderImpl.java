package com.zenretor.workflow.impl.bpmn;

import com.zenretor.workflow.api.activities.SubProcess;
import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.ParseIssue;
import com.zenretor.workflow.api.workflow.Scope;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Trigger;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.api.workflow.diagram.Bounds;
import com.zenretor.workflow.api.workflow.diagram.Diagram;
import com.zenretor.workflow.api.workflow.diagram.Edge;
import com.zenretor.workflow.api.workflow.diagram.Node;
import com.zenretor.workflow.api.workflow.diagram.Point;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Reflection;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a workflow from a BPMN 2.0 definitions element. Everything that is read is removed from
 * the XML, so what is left of an element is kept on its workflow, activity or transition as
 * unparsed BPMN and written back with it. Problems are collected in {@link #issues}.
 */
public class BpmnReaderImpl implements BpmnReader {

  static Logger log = LoggerFactory.getLogger(BpmnReaderImpl.class);

  /** workflow property holding what is left of the definitions element */
  public static final String PROPERTY_BPMN_DEFINITIONS = "bpmnDefinitions";

  /** the BPMN elements that are read as activities; other children of a process are not */
  protected static final Set<String> FLOW_NODES = new HashSet<>(Arrays.asList(
    "task", "userTask", "manualTask", "serviceTask", "scriptTask", "businessRuleTask", "sendTask", "receiveTask",
    "subProcess", "adHocSubProcess", "transaction", "callActivity",
    "startEvent", "endEvent", "intermediateCatchEvent", "intermediateThrowEvent", "boundaryEvent", "implicitThrowEvent",
    "exclusiveGateway", "inclusiveGateway", "parallelGateway", "complexGateway", "eventBasedGateway"));

  protected BpmnMappings bpmnMappings;
  protected JsonStreamMapper jsonStreamMapper;
  public List<ParseIssue> issues = new ArrayList<>();
  protected XmlElement currentXml;
  protected Deque<XmlElement> xmlStack = new ArrayDeque<>();

  public BpmnReaderImpl(BpmnMappings bpmnMappings, JsonStreamMapper jsonStreamMapper) {
    this.bpmnMappings = bpmnMappings;
    this.jsonStreamMapper = jsonStreamMapper;
  }

  /**
   * Reads the first process of the definitions with its activities, transitions, variables and
   * trigger, and the first diagram.
   */
  public AbstractWorkflow readDefinitions(XmlElement definitionsXml) {
    AbstractWorkflow workflow = new AbstractWorkflow();
    startElement(definitionsXml);
    // the writer's default target namespace is not kept
    String targetNamespace = readStringAttributeBpmn("targetNamespace");
    if (targetNamespace != null && !Bpmn.ZENRETOR_URI.equals(targetNamespace)) {
      currentXml.addAttribute(null, "targetNamespace", targetNamespace);
    }
    XmlElement processXml = removeElement(Bpmn.BPMN_URI, "process");
    if (processXml != null) {
      startElement(processXml);
      workflow.readBpmn(this);
      readTrigger(workflow);
      readScope(workflow);
      readLanes(workflow);
      workflow.setBpmn(unparsed(processXml));
      endElement();
    } else {
      issues.add(new ParseIssue(ParseIssue.IssueType.error, "The BPMN document has no process", new String[0]));
    }
    XmlElement diagramXml = removeElement(Bpmn.BPMNDI_URI, "BPMNDiagram");
    if (diagramXml != null) {
      workflow.setDiagram(readDiagram(diagramXml, workflow));
    }
    endElement();
    if (unparsed(definitionsXml) != null) {
      workflow.setProperty(PROPERTY_BPMN_DEFINITIONS, definitionsXml);
    }
    return workflow;
  }

  /** The trigger is read from the extension elements, unless the workflow has read it itself. */
  protected void readTrigger(AbstractWorkflow workflow) {
    startExtensionElements();
    for (XmlElement triggerXml : readElementsZenretor("trigger")) {
      startElement(triggerXml);
      Trigger trigger = readTriggerZenretor();
      if (trigger != null) {
        workflow.setTrigger(trigger);
      }
      endElement();
    }
    endExtensionElements();
  }

  /**
   * Reads the variables, activities and transitions of the current element into the scope. The
   * variables are read from the extension elements unless the scope has read them itself.
   */
  protected void readScope(Scope scope) {
    startExtensionElements();
    List<XmlElement> variableXmls = readElementsZenretor("variable");
    if (!variableXmls.isEmpty()) {
      List<Variable> variables = scope.getVariables() != null ? scope.getVariables() : new ArrayList<>();
      for (XmlElement variableXml : variableXmls) {
        startElement(variableXml);
        Variable variable = new Variable();
        variable.readBpmn(this);
        variables.add(variable);
        endElement();
      }
      scope.setVariables(variables);
    }
    endExtensionElements();

    List<Activity> activities = new ArrayList<>();
    if (currentXml.children != null) {
      Iterator<XmlElement> children = currentXml.children.iterator();
      List<XmlElement> flowNodes = new ArrayList<>();
      while (children.hasNext()) {
        XmlElement child = children.next();
        if (Bpmn.BPMN_URI.equals(child.namespaceUri) && FLOW_NODES.contains(child.localName)) {
          children.remove();
          flowNodes.add(child);
        }
      }
      for (XmlElement flowNode : flowNodes) {
        Activity activity = readActivity(flowNode);
        if (activity != null) {
          activities.add(activity);
        }
      }
    }
    if (!activities.isEmpty()) {
      scope.setActivities(activities);
    }

    List<Transition> transitions = new ArrayList<>();
    for (XmlElement sequenceFlow : readElementsBpmn("sequenceFlow")) {
      transitions.add(readTransition(sequenceFlow));
    }
    if (!transitions.isEmpty()) {
      scope.setTransitions(transitions);
    }
  }

  /** Null if no class is mapped to the element or the class cannot be created. */
  protected Activity readActivity(XmlElement activityXml) {
    startElement(activityXml);
    try {
      BpmnTypeMapping mapping = getBpmnTypeMapping();
      if (mapping == null || mapping.type == null) {
        return null;
      }
      // what tells the type is not kept as unparsed BPMN
      if (mapping.typeAttribute != null) {
        readStringAttributeZenretor(mapping.typeAttribute);
      }
      if (mapping.typeChildElement != null) {
        readElementsBpmn(mapping.typeChildElement);
      }
      Activity activity = (Activity) createInstance(mapping.type);
      if (activity == null) {
        return null;
      }
      activity.readBpmn(this);
      // incoming and outgoing only repeat the sequence flows
      readElementsBpmn("incoming");
      readElementsBpmn("outgoing");
      readScope(activity);
      activity.setBpmn(activityXml);
      if (activity instanceof SubProcess) {
        ((SubProcess) activity).cleanUnparsedBpmn();
      }
      activity.setBpmn(unparsed(activityXml));
      return activity;
    } finally {
      endElement();
    }
  }

  /**
   * The mapping of the current element; null, with an issue, if no class is mapped to it.
   * Subclasses may map elements differently.
   */
  protected BpmnTypeMapping getBpmnTypeMapping() {
    BpmnTypeMapping mapping = bpmnMappings.getBpmnTypeMapping(currentXml, this);
    if (mapping == null) {
      String name = currentXml.localName;
      issues.add(new ParseIssue(ParseIssue.IssueType.warning,
        "BPMN element '" + name + "' is not supported and was left out", new String[] { name }));
    }
    return mapping;
  }

  /**
   * Lanes have no counterpart in the engine's model; here they stay in the unparsed BPMN of the
   * workflow. Subclasses may turn them into model content.
   */
  protected void readLanes(AbstractWorkflow workflow) {
  }

  protected Transition readTransition(XmlElement sequenceFlowXml) {
    startElement(sequenceFlowXml);
    Transition transition = new Transition();
    transition.setId(readStringAttributeBpmn("id"));
    transition.setFromId(readStringAttributeBpmn("sourceRef"));
    transition.setToId(readStringAttributeBpmn("targetRef"));
    startExtensionElements();
    XmlElement conditionXml = readElementZenretor("condition");
    if (conditionXml != null) {
      Reflection.invokeSetter(transition, "condition", readNestedCondition(conditionXml));
    }
    endExtensionElements();
    transition.setBpmn(unparsed(sequenceFlowXml));
    endElement();
    return transition;
  }

  /** Reads the condition element inside the given element. */
  protected Condition readNestedCondition(XmlElement parentXml) {
    if (parentXml.children != null) {
      for (XmlElement child : parentXml.children) {
        if (Bpmn.ZENRETOR_URI.equals(child.namespaceUri)) {
          return readCondition(child);
        }
      }
    }
    return null;
  }

  /**
   * Reads a condition from the extension element named by its {@link
   * com.zenretor.workflow.api.bpmn.BpmnElement}: its bindings and nested conditions are child
   * elements named after their fields.
   */
  protected Condition readCondition(XmlElement conditionXml) {
    Class<?> conditionClass = bpmnMappings.getConditionClass(conditionXml.localName);
    if (conditionClass == null) {
      issues.add(new ParseIssue(ParseIssue.IssueType.warning,
        "Unknown condition '" + conditionXml.localName + "' was left out", new String[] { conditionXml.localName }));
      return null;
    }
    Condition condition = (Condition) createInstance(conditionClass);
    if (condition == null) {
      return null;
    }
    startElement(conditionXml);
    for (Field field : BpmnMappings.getConditionFields(conditionClass)) {
      String name = field.getName();
      Object value = null;
      if (Binding.class.isAssignableFrom(field.getType())) {
        value = readBinding(name, Object.class);
      } else {
        XmlElement fieldXml = readElementZenretor(name);
        if (fieldXml != null && Condition.class.isAssignableFrom(field.getType())) {
          value = readNestedCondition(fieldXml);
        } else if (fieldXml != null && fieldXml.children != null) {
          List<Condition> conditions = new ArrayList<>();
          for (XmlElement child : fieldXml.children) {
            Condition nested = Bpmn.ZENRETOR_URI.equals(child.namespaceUri) ? readCondition(child) : null;
            if (nested != null) {
              conditions.add(nested);
            }
          }
          value = conditions;
        }
      }
      if (value != null) {
        Reflection.invokeSetter(condition, name, value);
      }
    }
    endElement();
    return condition;
  }

  /**
   * Reads the diagram: the shapes become nodes of the canvas, nested in the node of the activity
   * their activity is nested in, and the edges keep their waypoints as dockers.
   */
  protected Diagram readDiagram(XmlElement diagramXml, AbstractWorkflow workflow) {
    startElement(diagramXml);
    Diagram diagram = new Diagram();
    diagram.id = readStringAttributeBpmn("id");
    XmlElement planeXml = removeElement(Bpmn.BPMNDI_URI, "BPMNPlane");
    if (planeXml != null) {
      startElement(planeXml);
      Node canvas = new Node();
      canvas.id = readStringAttributeBpmn("id");
      canvas.elementId = readStringAttributeBpmn("bpmnElement");
      String version = readStringAttributeZenretor("version");
      diagram.version = version != null ? parseLong(version) : null;
      diagram.canvas = canvas;

      Map<String, Node> nodesByElementId = new HashMap<>();
      List<Node> nodes = new ArrayList<>();
      for (XmlElement shapeXml : removeElements(Bpmn.BPMNDI_URI, "BPMNShape")) {
        Node node = readNode(shapeXml);
        nodes.add(node);
        if (node.elementId != null) {
          nodesByElementId.put(node.elementId, node);
        }
      }
      Map<String, String> parentActivityIds = new HashMap<>();
      Map<String, Transition> transitions = new HashMap<>();
      collectScopeContent(workflow, null, parentActivityIds, transitions);
      for (Node node : nodes) {
        Node parent = nodesByElementId.get(parentActivityIds.get(node.elementId));
        addChild(parent != null ? parent : canvas, node);
      }

      List<Edge> edges = new ArrayList<>();
      for (XmlElement edgeXml : removeElements(Bpmn.BPMNDI_URI, "BPMNEdge")) {
        edges.add(readEdge(edgeXml, transitions, nodesByElementId));
      }
      diagram.edges = edges.isEmpty() ? null : edges;
      endElement();
    }
    endElement();
    return diagram;
  }

  private Node readNode(XmlElement shapeXml) {
    startElement(shapeXml);
    Node node = new Node();
    node.id = readStringAttributeBpmn("id");
    node.elementId = readStringAttributeBpmn("bpmnElement");
    String expanded = readStringAttributeBpmn("isExpanded");
    node.expanded = expanded != null ? Boolean.valueOf(expanded) : null;
    XmlElement boundsXml = removeElement(Bpmn.DC_URI, "Bounds");
    if (boundsXml != null) {
      startElement(boundsXml);
      Bounds bounds = new Bounds();
      bounds.upperLeft = point(readStringAttributeBpmn("x"), readStringAttributeBpmn("y"));
      bounds.lowerRight = point(readStringAttributeBpmn("width"), readStringAttributeBpmn("height"));
      bounds.lowerRight.x += bounds.upperLeft.x;
      bounds.lowerRight.y += bounds.upperLeft.y;
      node.bounds = bounds;
      endElement();
    }
    endElement();
    return node;
  }

  /** Edges without source or target element get the shapes of their transition's activities. */
  private Edge readEdge(XmlElement edgeXml, Map<String, Transition> transitions, Map<String, Node> nodesByElementId) {
    startElement(edgeXml);
    Edge edge = new Edge();
    edge.id = readStringAttributeBpmn("id");
    edge.transitionId = readStringAttributeBpmn("bpmnElement");
    edge.fromId = readStringAttributeBpmn("sourceElement");
    edge.toId = readStringAttributeBpmn("targetElement");
    Transition transition = edge.transitionId != null ? transitions.get(edge.transitionId) : null;
    if (transition != null && edge.fromId == null && nodesByElementId.containsKey(transition.getFromId())) {
      edge.fromId = nodesByElementId.get(transition.getFromId()).id;
    }
    if (transition != null && edge.toId == null && nodesByElementId.containsKey(transition.getToId())) {
      edge.toId = nodesByElementId.get(transition.getToId()).id;
    }
    List<Point> dockers = new ArrayList<>();
    for (XmlElement waypointXml : removeElements(Bpmn.DI_URI, "waypoint")) {
      startElement(waypointXml);
      dockers.add(point(readStringAttributeBpmn("x"), readStringAttributeBpmn("y")));
      endElement();
    }
    edge.dockers = dockers.isEmpty() ? null : dockers;
    endElement();
    return edge;
  }

  private static void collectScopeContent(Scope scope, String scopeActivityId, Map<String, String> parentActivityIds, Map<String, Transition> transitions) {
    if (scope.getTransitions() != null) {
      for (Transition transition : scope.getTransitions()) {
        if (transition.getId() != null) {
          transitions.put(transition.getId(), transition);
        }
      }
    }
    if (scope.getActivities() != null) {
      for (Activity activity : scope.getActivities()) {
        if (activity.getId() != null && scopeActivityId != null) {
          parentActivityIds.put(activity.getId(), scopeActivityId);
        }
        collectScopeContent(activity, activity.getId(), parentActivityIds, transitions);
      }
    }
  }

  private static void addChild(Node parent, Node child) {
    if (parent.children == null) {
      parent.children = new ArrayList<>();
    }
    parent.children.add(child);
  }

  private Point point(String x, String y) {
    Point point = new Point();
    point.x = parseDouble(x);
    point.y = parseDouble(y);
    return point;
  }

  private double parseDouble(String value) {
    try {
      return value != null ? Double.parseDouble(value) : 0;
    } catch (NumberFormatException e) {
      addInvalidValueIssue(value);
      return 0;
    }
  }

  private Long parseLong(String value) {
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException e) {
      addInvalidValueIssue(value);
      return null;
    }
  }

  private void addInvalidValueIssue(String value) {
    issues.add(new ParseIssue(ParseIssue.IssueType.warning,
      "Invalid value '" + value + "' in BPMN element '" + currentXml.localName + "' was left out", new String[] { value, currentXml.localName }));
  }

  // current element ////////////////////////////////////////////////////////////////////////////

  @Override
  public void startElement(XmlElement xmlElement) {
    if (currentXml != null) {
      xmlStack.push(currentXml);
    }
    currentXml = xmlElement;
  }

  @Override
  public void endElement() {
    currentXml = xmlStack.isEmpty() ? null : xmlStack.pop();
  }

  /** Without extensionElements an empty element is made current, so nothing is read. */
  @Override
  public void startExtensionElements() {
    XmlElement extensionElements = currentXml.getElement(Bpmn.BPMN_URI, "extensionElements");
    startElement(extensionElements != null ? extensionElements : new XmlElement());
  }

  /** An extensionElements element that was read completely is removed. */
  @Override
  public void endExtensionElements() {
    XmlElement extensionElements = currentXml;
    endElement();
    if (unparsed(extensionElements) == null && currentXml.children != null) {
      currentXml.children.remove(extensionElements);
    }
  }

  /** The element itself if something of it is left, null if it was read completely. */
  protected static XmlElement unparsed(XmlElement xml) {
    boolean read = (xml.attributes == null || xml.attributes.isEmpty())
      && (xml.children == null || xml.children.isEmpty())
      && (xml.text == null || xml.text.trim().isEmpty());
    return read ? null : xml;
  }

  /** Removes and returns the first child of the current element with the given name, or null. */
  protected XmlElement removeElement(String namespaceUri, String localName) {
    XmlElement element = currentXml.getElement(namespaceUri, localName);
    if (element != null) {
      currentXml.children.remove(element);
    }
    return element;
  }

  /** Removes and returns the children of the current element with the given name; never null. */
  protected List<XmlElement> removeElements(String namespaceUri, String localName) {
    List<XmlElement> elements = currentXml.removeElements(namespaceUri, localName);
    return elements != null ? elements : Collections.emptyList();
  }

  /** Removes and returns the attribute of the current element, or null. */
  protected String removeAttribute(String namespaceUri, String localName) {
    return currentXml.removeAttribute(namespaceUri, localName);
  }

  protected boolean isExtensionXml() {
    return !Bpmn.BPMN_URI.equals(currentXml.namespaceUri);
  }

  // elements ///////////////////////////////////////////////////////////////////////////////////

  @Override
  public XmlElement readElementZenretor(String localPart) {
    return removeElement(Bpmn.ZENRETOR_URI, localPart);
  }

  @Override
  public List<XmlElement> readElementsZenretor(String localPart) {
    return removeElements(Bpmn.ZENRETOR_URI, localPart);
  }

  public List<XmlElement> readElementsBpmn(String localPart) {
    return removeElements(Bpmn.BPMN_URI, localPart);
  }

  @Override
  public String readTextZenretor(String localPart) {
    XmlElement element = readElementZenretor(localPart);
    return element != null ? element.getText() : null;
  }

  /** Returns the text of the first BPMN child element with the given name, or null. */
  public String readTextBpmn(String localPart) {
    XmlElement element = removeElement(Bpmn.BPMN_URI, localPart);
    return element != null ? element.getText() : null;
  }

  @Override
  public String readStringValue(String localPart) {
    XmlElement element = readElementZenretor(localPart);
    if (element == null) {
      return null;
    }
    startElement(element);
    String value = readStringAttributeZenretor("value");
    endElement();
    return value;
  }

  // attributes /////////////////////////////////////////////////////////////////////////////////

  /**
   * BPMN attributes have no prefix. In extension elements an attribute written with the
   * extension prefix is read as well.
   */
  @Override
  public String readStringAttributeBpmn(String localPart) {
    String value = removeAttribute(null, localPart);
    if (value == null && isExtensionXml()) {
      value = removeAttribute(Bpmn.ZENRETOR_URI, localPart);
    }
    return value;
  }

  /**
   * Extension attributes have the extension prefix. In extension elements an attribute without
   * prefix is read as well.
   */
  @Override
  public String readStringAttributeZenretor(String localPart) {
    String value = removeAttribute(Bpmn.ZENRETOR_URI, localPart);
    if (value == null && isExtensionXml()) {
      value = removeAttribute(null, localPart);
    }
    return value;
  }

  @Override
  public Boolean readBooleanAttributeZenretor(String localPart) {
    String value = readStringAttributeZenretor(localPart);
    return value != null ? Boolean.valueOf(value.trim()) : null;
  }

  @Override
  public Integer readIntegerAttributeZenretor(String localPart) {
    String value = readStringAttributeZenretor(localPart);
    if (value == null) {
      return null;
    }
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      addInvalidValueIssue(value);
      return null;
    }
  }

  @Override
  public LocalDateTime readDateAttributeZenretor(String localPart) {
    String value = readStringAttributeZenretor(localPart);
    if (value == null) {
      return null;
    }
    try {
      return LocalDateTime.parse(value.trim());
    } catch (IllegalArgumentException e) {
      addInvalidValueIssue(value);
      return null;
    }
  }

  // bindings and typed objects /////////////////////////////////////////////////////////////////

  @Override
  public <T> Binding<T> readBinding(String localPart, Class<T> type) {
    XmlElement bindingXml = readElementZenretor(localPart);
    return bindingXml != null ? readBinding(bindingXml, type) : null;
  }

  @Override
  public <T> List<Binding<T>> readBindings(String localPart) {
    List<Binding<T>> bindings = new ArrayList<>();
    for (XmlElement bindingXml : readElementsZenretor(localPart)) {
      bindings.add(readBinding(bindingXml, Object.class));
    }
    return bindings;
  }

  /**
   * A value given as JSON is read as the value type of the binding's data type, else as the given
   * type. A value attribute is read by the data type, or kept as text without data type.
   */
  protected <T> Binding<T> readBinding(XmlElement bindingXml, Type valueType) {
    startElement(bindingXml);
    Binding<T> binding = new Binding<>();
    binding.setExpression(readStringAttributeZenretor("expression"));
    XmlElement typeXml = readElementZenretor("type");
    DataType type = typeXml != null ? readPolymorphicZenretor(typeXml, DataType.class) : null;
    binding.setType(type);
    String json = readTextZenretor("json");
    if (json != null) {
      binding.setValue(jsonStreamMapper.read(new StringReader(json), type != null ? type.getValueType() : valueType));
    } else if (type != null) {
      binding.setValue(type.readBpmnValue(this));
    } else {
      binding.setValue(readStringAttributeZenretor("value"));
    }
    endElement();
    return binding;
  }

  @Override
  public RelativeTime readRelativeTimeZenretor(String localPart) {
    XmlElement relativeTimeXml = readElementZenretor(localPart);
    return relativeTimeXml != null ? readPolymorphicZenretor(relativeTimeXml, RelativeTime.class) : null;
  }

  @Override
  public <T> T readPolymorphicZenretor(XmlElement xmlElement, Class<T> type) {
    startElement(xmlElement);
    try {
      return readTyped(type);
    } finally {
      endElement();
    }
  }

  @Override
  public Trigger readTriggerZenretor() {
    return readTyped(Trigger.class);
  }

  /**
   * Creates the subclass of the base type named by the type attribute of the current element, or
   * the base type itself when there is no type attribute, and reads it from the element. Null,
   * with an issue, for an unknown type name.
   */
  protected <T> T readTyped(Class<T> baseType) {
    String typeName = readStringAttributeZenretor("type");
    Class<? extends T> type = typeName != null ? bpmnMappings.getTypeNameClass(baseType, typeName) : baseType;
    if (type == null || Modifier.isAbstract(type.getModifiers())) {
      issues.add(new ParseIssue(ParseIssue.IssueType.warning,
        "Unknown type '" + typeName + "' of BPMN element '" + currentXml.localName + "' was left out", new String[] { typeName, currentXml.localName }));
      return null;
    }
    T object = createInstance(type);
    if (object instanceof BpmnReadable) {
      ((BpmnReadable) object).readBpmn(this);
    }
    return object;
  }

  protected <T> T createInstance(Class<T> type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      log.warn("Could not create a " + type.getName() + " from BPMN", e);
      issues.add(new ParseIssue(ParseIssue.IssueType.error, "Could not create " + type.getSimpleName(), new String[] { type.getName() }));
      return null;
    }
  }
}
