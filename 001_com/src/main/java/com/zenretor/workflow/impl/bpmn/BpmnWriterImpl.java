/*
 * Builds a BPMN definitions tree from a workflow, then serialises it with StAX. Building works
 * like a cursor: currentXml is the element being filled and xmlStack holds its ancestors.
 * Workflows, activities, variables, conditions and bindings call back into the BpmnWriter methods
 * here to add attributes and children to whatever element is current, so each start call must be
 * matched by its end call. After an element writes its own content, writeUnparsed merges in the
 * XML kept when it was read, adding only what was not written again. writeXml walks the finished
 * tree and declares prefixes where needed; it writes CDATA only for elements recorded in
 * cdataElements by this instance, so it must run on the writer that built the tree.
 */
package com.zenretor.workflow.impl.bpmn;

import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Scope;
import com.zenretor.workflow.api.workflow.Transition;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.api.workflow.diagram.Diagram;
import com.zenretor.workflow.api.workflow.diagram.Edge;
import com.zenretor.workflow.api.workflow.diagram.Node;
import com.zenretor.workflow.api.workflow.diagram.Point;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.util.Reflection;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a workflow as a BPMN 2.0 definitions element. The XML is built as a tree first, so
 * attributes can be written after child elements, and then serialised. What a workflow element
 * kept as unparsed BPMN when it was read is written back with it.
 */
public class BpmnWriterImpl implements BpmnWriter {

  static Logger log = LoggerFactory.getLogger(BpmnWriterImpl.class);

  /** the prefixes declared on the definitions element; BPMN is the default namespace */
  private static final Map<String, String> ROOT_NAMESPACES = new LinkedHashMap<>();
  /** the prefixes of namespaces that are declared where they are needed */
  private static final Map<String, String> PREFERRED_PREFIXES = new HashMap<>();
  static {
    // The empty key is the default namespace, so BPMN elements go out without prefix; insertion
    // order is the order of the declarations on the root.
    ROOT_NAMESPACES.put("", Bpmn.BPMN_URI);
    ROOT_NAMESPACES.put(Bpmn.ZENRETOR_PREFIX, Bpmn.ZENRETOR_URI);
    ROOT_NAMESPACES.put("bpmndi", Bpmn.BPMNDI_URI);
    ROOT_NAMESPACES.put("dc", Bpmn.DC_URI);
    ROOT_NAMESPACES.put("di", Bpmn.DI_URI);
    for (Map.Entry<String, String> namespace : ROOT_NAMESPACES.entrySet()) {
      // The default namespace maps to the prefix bpmn, used when a prefix is needed after all,
      // since attributes never take the default namespace.
      PREFERRED_PREFIXES.put(namespace.getValue(), namespace.getKey().isEmpty() ? "bpmn" : namespace.getKey());
    }
    // xsi is not among the root declarations; unless the read XML brought a prefix for it, it gets
    // this one where it is first used.
    PREFERRED_PREFIXES.put(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi");
  }
  /** BPMN children that come before all others */
  private static final Set<String> LEADING_ELEMENTS = new HashSet<>(Arrays.asList("documentation", "extensionElements"));
  /** BPMN children that come after the flow elements */
  private static final Set<String> TRAILING_ELEMENTS = new HashSet<>(Arrays.asList(
    "textAnnotation", "association", "group", "correlationSubscription", "supports"));

  /**
   * Used only to write binding values that are not written as text.
   */
  protected JsonStreamMapper jsonStreamMapper;
  /**
   * The element that attribute and child calls write into; null on a fresh writer and again once
   * the root is ended.
   */
  protected XmlElement currentXml;
  /**
   * Ancestors of currentXml, innermost on top; endElement pops back to the parent.
   */
  protected Deque<XmlElement> xmlStack = new ArrayDeque<>();
  /** elements whose text is written as CDATA */
  protected Set<XmlElement> cdataElements = Collections.newSetFromMap(new IdentityHashMap<>());

  public BpmnWriterImpl(JsonStreamMapper jsonStreamMapper) {
    this.jsonStreamMapper = jsonStreamMapper;
  }

  /**
   * Turns a text into a valid XML id: characters that may not appear in a name become '_', and
   * ids that do not start with a letter or '_' get a '_' in front.
   */
  public static String normaliseXmlId(String id) {
    // Null and empty ids are returned unchanged; a null id makes the attribute writers write
    // nothing.
    if (id == null || id.isEmpty()) {
      return id;
    }
    StringBuilder xmlId = new StringBuilder();
    char first = id.charAt(0);
    // Example: "1st step" starts with a digit, so it becomes "_1st_step"; the space is replaced in
    // the loop below. Letters of any script count as letters.
    if (!Character.isLetter(first) && first != '_') {
      xmlId.append('_');
    }
    for (char c : id.toCharArray()) {
      // Letters, digits, '_', '-' and '.' are kept and anything else, e.g. ':' or a space, becomes
      // '_', so the result is at most one character longer than the input.
      xmlId.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
    }
    return xmlId.toString();
  }

  /**
   * Builds the definitions element with the process of the workflow and its diagram.
   */
  public XmlElement writeDefinitions(AbstractWorkflow workflow) {
    XmlElement definitions = new XmlElement();
    definitions.namespaceUri = Bpmn.BPMN_URI;
    definitions.localName = "definitions";
    // Set by the reader when the workflow came from BPMN; for a workflow built in code there is
    // none, and only the root namespaces and a targetNamespace are written.
    Object unparsedDefinitions = workflow.getProperty(BpmnReaderImpl.PROPERTY_BPMN_DEFINITIONS);
    if (unparsedDefinitions instanceof XmlElement) {
      XmlElement unparsed = (XmlElement) unparsedDefinitions;
      copyNamespacesAndAttributes(unparsed, definitions);
      // other root elements come before the process, further diagrams and relationships after it
      for (XmlElement child : children(unparsed)) {
        // The read children are added as they are, not copied, so the tree shares them with the
        // workflow property.
        if (!"BPMNDiagram".equals(child.localName) && !"relationship".equals(child.localName)) {
          addChild(definitions, child);
        }
      }
    }
    // A targetNamespace kept from reading wins; only a missing one gets the Zenretor namespace.
    if (definitions.getAttribute(null, "targetNamespace") == null) {
      definitions.addAttribute(null, "targetNamespace", Bpmn.ZENRETOR_URI);
    }
    // On a fresh writer nothing is current, so nothing is pushed and the last endElement leaves
    // currentXml null again.
    startElement(definitions);
    // Everything the workflow writes goes into this process element until the endElement after
    // writeUnparsed.
    startElementBpmn("process");
    // The workflow writes its own content first, then the scope adds variables, trigger,
    // activities and transitions; writeUnparsed must come last so it only fills in what neither
    // wrote.
    workflow.writeBpmn(this);
    writeScope(workflow);
    writeUnparsed(workflow.getBpmn());
    endElement();
    // definitions is current again here, so the diagram is written as a sibling after process.
    writeDiagram(workflow.getDiagram());
    // Diagrams and relationships kept from reading are placed after the written diagram, in read
    // order.
    if (unparsedDefinitions instanceof XmlElement) {
      for (XmlElement child : children((XmlElement) unparsedDefinitions)) {
        if ("BPMNDiagram".equals(child.localName) || "relationship".equals(child.localName)) {
          addChild(definitions, child);
        }
      }
    }
    endElement();
    return definitions;
  }

  /**
   * Writes the variables (and for a workflow the trigger) into the extension elements unless the
   * scope has written them itself, then the activities and the transitions.
   */
  protected void writeScope(Scope scope) {
    List<Variable> variables = scope.getVariables();
    // If the scope's own writeBpmn already wrote a Zenretor variable element, the variables are
    // not written a second time.
    if (variables != null && !variables.isEmpty() && !hasExtensionElement("variable")) {
      // startExtensionElements reuses an existing extensionElements child, so variables and
      // trigger end up in one element.
      startExtensionElements();
      for (Variable variable : variables) {
        variable.writeBpmn(this);
      }
      endExtensionElements();
    }
    // Only workflows have a trigger, and it is skipped the same way if the workflow wrote one
    // itself.
    if (scope instanceof AbstractWorkflow && ((AbstractWorkflow) scope).getTrigger() != null && !hasExtensionElement("trigger")) {
      startExtensionElements();
      ((AbstractWorkflow) scope).getTrigger().writeBpmn(this);
      endExtensionElements();
    }
    // Activities come before transitions, and each activity writes its own scope, so a sub process
    // holds its inner activities and transitions inside its element.
    if (scope.getActivities() != null) {
      for (Activity activity : scope.getActivities()) {
        writeActivity(activity);
      }
    }
    if (scope.getTransitions() != null) {
      for (Transition transition : scope.getTransitions()) {
        writeTransition(transition);
      }
    }
  }

  private boolean hasExtensionElement(String localPart) {
    // Only the direct extensionElements child of the current element is searched.
    XmlElement extensionElements = currentXml.getElement(Bpmn.BPMN_URI, "extensionElements");
    return extensionElements != null && extensionElements.getElement(Bpmn.ZENRETOR_URI, localPart) != null;
  }

  /**
   * Writes the activity as the BPMN element its class names with {@link BpmnElement}, with the
   * type attribute of its {@link BpmnTypeAttribute}. A class without element is written as a task.
   */
  protected void writeActivity(Activity activity) {
    Class<?> annotatedClass = activity.getClass();
    // getDeclaredAnnotation does not see inherited annotations, so the hierarchy is walked up to
    // the first class that declares an element.
    while (annotatedClass != null && annotatedClass.getDeclaredAnnotation(BpmnElement.class) == null) {
      annotatedClass = annotatedClass.getSuperclass();
    }
    // Null here means no class up to Object declares an element.
    if (annotatedClass == null) {
      log.warn("{} has no BPMN element; activity {} is written as a task", activity.getClass().getName(), activity.getId());
    }
    startElementBpmn(annotatedClass != null ? annotatedClass.getDeclaredAnnotation(BpmnElement.class).value() : "task");
    // The type attribute is taken from the same class as the element; one declared only on a
    // subclass without its own element is not used.
    BpmnTypeAttribute typeAttribute = annotatedClass != null ? annotatedClass.getDeclaredAnnotation(BpmnTypeAttribute.class) : null;
    if (typeAttribute != null) {
      // Written before activity.writeBpmn, so it comes first among the attributes.
      writeStringAttributeZenretor(typeAttribute.attribute(), typeAttribute.value());
    }
    // Same order as in writeDefinitions: own content, then nested scope, then what is left of the
    // read BPMN.
    activity.writeBpmn(this);
    writeScope(activity);
    writeUnparsed(activity.getBpmn());
    endElement();
  }

  protected void writeTransition(Transition transition) {
    startElementBpmn("sequenceFlow");
    // Source and target go through the same normalisation as ids written with
    // writeIdAttributeBpmn, so references keep matching their elements.
    writeIdAttributeBpmn("id", transition.getId());
    writeIdAttributeBpmn("sourceRef", transition.getFromId());
    writeIdAttributeBpmn("targetRef", transition.getToId());
    if (transition.getCondition() != null) {
      // The condition goes inside extensionElements as a Zenretor condition element.
      startExtensionElements();
      writeCondition("condition", transition.getCondition());
      endExtensionElements();
    }
    writeUnparsed(transition.getBpmn());
    endElement();
  }

  /** Writes an element with the given name that holds the condition's element. */
  protected void writeCondition(String localPart, Condition condition) {
    startElementZenretor(localPart);
    writeConditionElement(condition);
    endElement();
  }

  /**
   * Writes the condition as the extension element its class names with {@link BpmnElement}; its
   * bindings and nested conditions become child elements named after their fields.
   */
  protected void writeConditionElement(Condition condition) {
    // Unlike activities, only the class itself is checked; a subclass of an annotated condition
    // without its own element is skipped with a warning.
    BpmnElement bpmnElement = condition.getClass().getDeclaredAnnotation(BpmnElement.class);
    if (bpmnElement == null) {
      log.warn("{} has no BPMN element and is not written", condition.getClass().getName());
      return;
    }
    startElementZenretor(bpmnElement.value());
    // Each value is read through its getter; bindings and conditions get an element named after
    // the field, lists an element that directly holds their conditions' elements, and null or
    // other values are left out.
    for (Field field : BpmnMappings.getConditionFields(condition.getClass())) {
      Object value = Reflection.invokeGetter(condition, field.getName());
      if (value instanceof Binding) {
        writeBinding(field.getName(), (Binding<?>) value);
      } else if (value instanceof Condition) {
        writeCondition(field.getName(), (Condition) value);
      } else if (value instanceof List) {
        // Example: a field named conditions holding two conditions becomes a conditions element
        // with the two condition elements inside it, in list order.
        startElementZenretor(field.getName());
        for (Object nested : (List<?>) value) {
          // Null entries are skipped, so the list element can end up empty.
          if (nested != null) {
            writeConditionElement((Condition) nested);
          }
        }
        endElement();
      }
    }
    endElement();
  }

  /**
   * Writes the diagram: the canvas as plane, all nodes as shapes and the edges with their dockers
   * as waypoints.
   */
  protected void writeDiagram(Diagram diagram) {
    // Without diagram no BPMNDiagram element is written.
    if (diagram == null) {
      return;
    }
    startElement(Bpmn.BPMNDI_URI, "BPMNDiagram");
    writeIdAttributeBpmn("id", diagram.id);
    // The plane takes the canvas's id and element reference; the diagram version is kept as a
    // Zenretor attribute on the plane.
    startElement(Bpmn.BPMNDI_URI, "BPMNPlane");
    if (diagram.canvas != null) {
      writeIdAttributeBpmn("id", diagram.canvas.id);
      writeIdAttributeBpmn("bpmnElement", diagram.canvas.elementId);
    }
    writeStringAttributeZenretor("version", diagram.version != null ? diagram.version.toString() : null);
    if (diagram.canvas != null) {
      // Shapes are written before edges, all directly inside the plane.
      writeShapes(diagram.canvas.children);
    }
    if (diagram.edges != null) {
      for (Edge edge : diagram.edges) {
        startElement(Bpmn.BPMNDI_URI, "BPMNEdge");
        writeIdAttributeBpmn("id", edge.id);
        writeIdAttributeBpmn("bpmnElement", edge.transitionId);
        writeIdAttributeBpmn("sourceElement", edge.fromId);
        writeIdAttributeBpmn("targetElement", edge.toId);
        if (edge.dockers != null) {
          // Each docker becomes one waypoint, in list order.
          for (Point docker : edge.dockers) {
            startElement(Bpmn.DI_URI, "waypoint");
            writeStringAttributeBpmn("x", number(docker.x));
            writeStringAttributeBpmn("y", number(docker.y));
            endElement();
          }
        }
        endElement();
      }
    }
    // Closes the plane, then the diagram.
    endElement();
    endElement();
  }

  private void writeShapes(List<Node> nodes) {
    if (nodes == null) {
      return;
    }
    // Child shapes are written after their parent as siblings, not inside it, so the node tree
    // ends up flat in the plane in depth-first order.
    for (Node node : nodes) {
      startElement(Bpmn.BPMNDI_URI, "BPMNShape");
      writeIdAttributeBpmn("id", node.id);
      writeIdAttributeBpmn("bpmnElement", node.elementId);
      writeStringAttributeBpmn("isExpanded", node.expanded != null ? node.expanded.toString() : null);
      // Bounds are only written when both corners are known.
      if (node.bounds != null && node.bounds.upperLeft != null && node.bounds.lowerRight != null) {
        startElement(Bpmn.DC_URI, "Bounds");
        writeStringAttributeBpmn("x", number(node.bounds.upperLeft.x));
        writeStringAttributeBpmn("y", number(node.bounds.upperLeft.y));
        // Width and height are the differences of the corners: upper left (100, 50) and lower
        // right (200, 130) give x 100, y 50, width 100, height 80.
        writeStringAttributeBpmn("width", number(node.bounds.lowerRight.x - node.bounds.upperLeft.x));
        writeStringAttributeBpmn("height", number(node.bounds.lowerRight.y - node.bounds.upperLeft.y));
        endElement();
      }
      endElement();
      writeShapes(node.children);
    }
  }

  private static String number(double value) {
    // Whole finite numbers are written without fraction: 100.0 becomes "100", 12.5 stays "12.5";
    // NaN fails the equality and infinities the second test, so both go through Double.toString.
    return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
  }

  /**
   * Adds what is left of the element as it was read to the current element: its attributes and
   * children unless the element has written them itself, and all of its extension elements.
   */
  protected void writeUnparsed(XmlElement unparsed) {
    if (unparsed == null) {
      return;
    }
    // Merges into the element just written, so it must be called while that element is still
    // current.
    XmlElement xml = currentXml;
    Set<String> writtenChildren = new HashSet<>();
    for (XmlElement child : children(xml)) {
      // Written children are keyed by namespace and local name; read children with such a key are
      // dropped, so a written element replaces all read ones of the same name.
      writtenChildren.add(child.namespaceUri + " " + child.localName);
    }
    // Prefixes, attributes and text already written win; read ones only fill gaps.
    copyNamespacesAndAttributes(unparsed, xml);
    if (xml.text == null) {
      xml.text = unparsed.text;
    }
    // the schema wants documentation first, artifacts last and the rest before the written content
    int documentationIndex = 0;
    // index is where the next read child goes: after leading documentation and extensionElements,
    // before the written content.
    int index = leadingElementsCount(xml);
    // Example: written [extensionElements, sequenceFlow] and read [documentation,
    // extensionElements, incoming, textAnnotation] give [documentation, extensionElements,
    // incoming, sequenceFlow, textAnnotation].
    for (XmlElement child : children(unparsed)) {
      if (Bpmn.BPMN_URI.equals(child.namespaceUri) && "extensionElements".equals(child.localName)) {
        // Read extension elements are all appended, even where a written extension element has the
        // same name.
        XmlElement extensionElements = getOrCreateExtensionElements(xml);
        copyNamespacesAndAttributes(child, extensionElements);
        for (XmlElement extensionElement : children(child)) {
          addChild(extensionElements, extensionElement);
        }
        // Creating extensionElements may have inserted it into the leading part, so the insert
        // position is counted again.
        index = leadingElementsCount(xml);
      } else if (!writtenChildren.contains(child.namespaceUri + " " + child.localName)) {
        if (xml.children == null) {
          xml.children = new ArrayList<>();
        }
        if (Bpmn.BPMN_URI.equals(child.namespaceUri) && "documentation".equals(child.localName)) {
          // Read documentation stays in read order at the very front, which moves the insert
          // position for other children one place on.
          xml.children.add(documentationIndex++, child);
          index++;
        } else if (TRAILING_ELEMENTS.contains(child.localName)) {
          // Artifacts such as text annotations and associations go after everything written.
          xml.children.add(child);
        } else {
          xml.children.add(index++, child);
        }
      }
    }
  }

  /** The number of documentation and extensionElements children at the start. */
  private static int leadingElementsCount(XmlElement xml) {
    // Matches by local name only, whatever the namespace.
    int count = 0;
    while (count < children(xml).size() && LEADING_ELEMENTS.contains(xml.children.get(count).localName)) {
      count++;
    }
    return count;
  }

  private static void copyNamespacesAndAttributes(XmlElement from, XmlElement to) {
    if (from.namespaces != null) {
      for (Map.Entry<String, String> namespace : from.namespaces.entrySet()) {
        // Prefixes already declared on the target keep their namespace.
        if (to.namespaces == null || !to.namespaces.containsKey(namespace.getKey())) {
          to.addNamespace(namespace.getValue(), namespace.getKey());
        }
      }
    }
    if (from.attributes != null) {
      for (XmlElement.XmlAttribute attribute : from.attributes) {
        if (to.getAttribute(attribute.namespaceUri, attribute.localName) == null) {
          to.addAttribute(attribute.namespaceUri, attribute.localName, attribute.value);
        }
      }
    }
  }

  private static List<XmlElement> children(XmlElement xml) {
    // The empty list is immutable, so code that adds must first put a list on the element, as
    // addChild does.
    return xml.children != null ? xml.children : Collections.emptyList();
  }

  private static void addChild(XmlElement parent, XmlElement child) {
    if (parent.children == null) {
      parent.children = new ArrayList<>();
    }
    parent.children.add(child);
  }

  /** The extensionElements child, created after the documentation if there is none. */
  private static XmlElement getOrCreateExtensionElements(XmlElement xml) {
    // Only a BPMN extensionElements child counts.
    XmlElement extensionElements = xml.getElement(Bpmn.BPMN_URI, "extensionElements");
    if (extensionElements == null) {
      extensionElements = new XmlElement();
      extensionElements.namespaceUri = Bpmn.BPMN_URI;
      extensionElements.localName = "extensionElements";
      int index = 0;
      // Leading documentation children are skipped so extensionElements follows them.
      while (index < children(xml).size() && "documentation".equals(xml.children.get(index).localName)) {
        index++;
      }
      if (xml.children == null) {
        xml.children = new ArrayList<>();
      }
      xml.children.add(index, extensionElements);
    }
    return extensionElements;
  }

  // current element ////////////////////////////////////////////////////////////////////////////

  protected void startElement(XmlElement xmlElement) {
    // ArrayDeque rejects null, so when nothing is current nothing is pushed.
    if (currentXml != null) {
      xmlStack.push(currentXml);
    }
    currentXml = xmlElement;
  }

  protected void startElement(String namespaceUri, String localPart) {
    // Needs a current element; the child created from it becomes current.
    startElement(currentXml.createChildElement(namespaceUri, localPart));
  }

  @Override
  public void startElementBpmn(String localPart) {
    startElement(Bpmn.BPMN_URI, localPart);
  }

  @Override
  public void startElementZenretor(String localPart) {
    startElement(Bpmn.ZENRETOR_URI, localPart);
  }

  @Override
  public void endElement() {
    // With an empty stack the root is being ended and currentXml becomes null.
    currentXml = xmlStack.isEmpty() ? null : xmlStack.pop();
  }

  @Override
  public void startExtensionElements() {
    // Reuses the extensionElements child of the current element if there is one, so repeated calls
    // add to one element.
    startElement(getOrCreateExtensionElements(currentXml));
  }

  /** Extension elements that stayed empty are removed again. */
  @Override
  public void endExtensionElements() {
    XmlElement extensionElements = currentXml;
    endElement();
    // After endElement the parent is current again, so the empty extensionElements can be taken
    // out of its children; one that was found empty at start is removed too.
    if (extensionElements.children == null || extensionElements.children.isEmpty()) {
      currentXml.children.remove(extensionElements);
    }
  }

  // attributes and text ////////////////////////////////////////////////////////////////////////

  @Override
  public void writeTypeAttribute(Object object) {
    // getAnnotation, unlike getDeclaredAnnotation, also returns annotations a superclass passes on
    // where the annotation type allows it; a null object writes nothing.
    TypeName typeName = object != null ? object.getClass().getAnnotation(TypeName.class) : null;
    if (typeName != null) {
      writeStringAttributeZenretor("type", typeName.value());
    } else if (object != null) {
      log.warn("{} has no type name; it is written without type attribute", object.getClass().getName());
    }
  }

  @Override
  public void writeIdAttributeBpmn(String localPart, String id) {
    // Null ids stay null and write no attribute.
    writeStringAttributeBpmn(localPart, normaliseXmlId(id));
  }

  @Override
  public void writeStringAttributeBpmn(String localPart, String value) {
    if (value != null) {
      // BPMN attributes are unqualified, so they are added without namespace; a null value writes
      // nothing, so callers can pass optional values directly.
      currentXml.addAttribute(null, localPart, value);
    }
  }

  @Override
  public void writeStringAttributeZenretor(String localPart, String value) {
    if (value != null) {
      // Zenretor attributes are namespaced and get their prefix during serialisation.
      currentXml.addAttribute(Bpmn.ZENRETOR_URI, localPart, value);
    }
  }

  @Override
  public void writeBooleanAttributeZenretor(String localPart, Boolean value) {
    writeStringAttributeZenretor(localPart, value != null ? value.toString() : null);
  }

  @Override
  public void writeIntegerAttributeZenretor(String localPart, Integer value) {
    writeStringAttributeZenretor(localPart, value != null ? value.toString() : null);
  }

  @Override
  public void writeDateAttributeZenretor(String localPart, LocalDateTime value) {
    // Written in the ISO 8601 form that Joda's toString gives.
    writeStringAttributeZenretor(localPart, value != null ? value.toString() : null);
  }

  @Override
  public void writeText(String text) {
    if (text != null) {
      // Replaces any text set before; null leaves it as it is.
      currentXml.text = text;
    }
  }

  @Override
  public void writeTextElementBpmn(String localPart, String text) {
    if (text != null) {
      // The child is created and filled without becoming current, so no endElement is needed.
      currentXml.createChildElement(Bpmn.BPMN_URI, localPart).text = text;
    }
  }

  @Override
  public void writeTextElementZenretor(String localPart, String text) {
    if (text != null) {
      currentXml.createChildElement(Bpmn.ZENRETOR_URI, localPart).text = text;
    }
  }

  @Override
  public void writeCDataTextZenretor(String localPart, String text) {
    if (text != null) {
      XmlElement element = currentXml.createChildElement(Bpmn.ZENRETOR_URI, localPart);
      element.text = text;
      // Recorded by identity so writeXml writes this element's text as CDATA.
      cdataElements.add(element);
    }
  }

  @Override
  public void writeStringValue(String localPart, String attributeLocalPart, Object value) {
    if (value != null) {
      // A null value writes no element at all, not an empty one.
      startElementZenretor(localPart);
      writeStringAttributeZenretor(attributeLocalPart, value.toString());
      endElement();
    }
  }

  // bindings and typed objects /////////////////////////////////////////////////////////////////

  /**
   * Writes the expression, the data type and the value of the binding. Texts, and the values a
   * data type reads from text (booleans, numbers, dates and those of types with their own
   * readBpmnValue), are written as value attribute, other values as JSON.
   */
  @Override
  public void writeBinding(String localPart, Binding<?> binding) {
    if (binding == null) {
      return;
    }
    // The element is named by the caller; expression, type and value all go inside it.
    startElementZenretor(localPart);
    writeStringAttributeZenretor("expression", binding.getExpression());
    DataType type = binding.getType();
    if (type != null) {
      // The type gets its own element with its type name and whatever the data type writes.
      startElementZenretor("type");
      writeTypeAttribute(type);
      type.writeBpmn(this);
      endElement();
    }
    Object value = binding.getValue();
    // Strings always go into the value attribute; booleans, numbers, dates and values of types
    // that read their own text only when a type is known. Example: 42 with a type becomes
    // value="42", without type a json element.
    if (value instanceof String || (value != null && type != null && isTextValue(value, type))) {
      writeStringAttributeZenretor("value", value.toString());
    } else if (value != null) {
      // Everything else is stored as JSON text in a json child.
      writeTextElementZenretor("json", jsonStreamMapper.write(value));
    }
    endElement();
  }

  private static boolean isTextValue(Object value, DataType type) {
    if (value instanceof Boolean || value instanceof Number || value instanceof LocalDateTime) {
      return true;
    }
    try {
      // getMethod also finds inherited public methods, so the declaring class tells whether the
      // data type overrides readBpmnValue or keeps the DataType one.
      return type.getClass().getMethod("readBpmnValue", BpmnReader.class).getDeclaringClass() != DataType.class;
    } catch (NoSuchMethodException e) {
      // Without a public readBpmnValue the value is written as JSON.
      return false;
    }
  }

  @Override
  public void writeBindings(String localPart, List<? extends Binding<?>> bindings) {
    if (bindings != null) {
      // Each binding gets its own element with the same name; null entries are skipped by
      // writeBinding.
      for (Binding<?> binding : bindings) {
        writeBinding(localPart, binding);
      }
    }
  }

  @Override
  public void writeRelativeTimeZenretor(String localPart, RelativeTime relativeTime) {
    if (relativeTime != null) {
      // The relative time writes its content after its type attribute, inside an element named by
      // the caller.
      startElementZenretor(localPart);
      writeTypeAttribute(relativeTime);
      relativeTime.writeBpmn(this);
      endElement();
    }
  }

  // serialisation //////////////////////////////////////////////////////////////////////////////

  /**
   * Writes the element as an indented UTF-8 XML document. Namespaces get the prefixes of the
   * definitions element, those the XML was read with, or new ones where they are first used.
   */
  public void writeXml(XmlElement root, OutputStream outputStream) {
    try {
      // No namespace repairing is asked for, so writeXmlElement declares every prefix itself.
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
      xml.writeStartDocument("UTF-8", "1.0");
      // Puts the root on its own line after the XML declaration.
      xml.writeCharacters("\n");
      // Nothing is in scope at the root; depth 0 makes it declare the root namespaces.
      writeXmlElement(xml, root, new HashMap<>(), 0);
      xml.writeCharacters("\n");
      xml.writeEndDocument();
      // Flushed before close so all buffered output reaches the stream.
      xml.flush();
      xml.close();
    } catch (XMLStreamException e) {
      throw new RuntimeException("Could not write BPMN: " + e.getMessage(), e);
    }
  }

  private void writeXmlElement(XMLStreamWriter xml, XmlElement element, Map<String, String> inScope, int depth) throws XMLStreamException {
    Map<String, String> declarations = new LinkedHashMap<>();
    // Only the root declares the fixed namespaces; deeper elements see them through inScope.
    if (depth == 0) {
      declarations.putAll(ROOT_NAMESPACES);
    }
    if (element.namespaces != null) {
      // Prefixes kept from reading are declared again only where they would bind a different
      // namespace than the one in scope; a null prefix is the default namespace.
      for (Map.Entry<String, String> namespace : element.namespaces.entrySet()) {
        String prefix = namespace.getKey() != null ? namespace.getKey() : "";
        if (!namespace.getValue().equals(lookup(prefix, inScope, declarations))) {
          declarations.put(prefix, namespace.getValue());
        }
      }
    }
    // Prefixes of the element and its attributes are found before anything is written, since
    // finding one may add a declaration that must go out with the start tag.
    String prefix = prefix(element.namespaceUri, true, inScope, declarations);
    List<String> attributePrefixes = new ArrayList<>();
    for (XmlElement.XmlAttribute attribute : attributes(element)) {
      attributePrefixes.add(prefix(attribute.namespaceUri, false, inScope, declarations));
    }
    Map<String, String> scope = inScope;
    // Children see this element's declarations; without any, the map in scope is passed on as it
    // is.
    if (!declarations.isEmpty()) {
      scope = new HashMap<>(inScope);
      scope.putAll(declarations);
    }

    // Elements with neither children nor text are written as empty elements and get no end tag.
    boolean empty = children(element).isEmpty() && element.text == null;
    if (empty) {
      xml.writeEmptyElement(prefix, element.localName, element.namespaceUri != null ? element.namespaceUri : "");
    } else {
      xml.writeStartElement(prefix, element.localName, element.namespaceUri != null ? element.namespaceUri : "");
    }
    // Declarations apply to the tag just started; the empty key becomes a default namespace
    // declaration.
    for (Map.Entry<String, String> declaration : declarations.entrySet()) {
      if (declaration.getKey().isEmpty()) {
        xml.writeDefaultNamespace(declaration.getValue());
      } else {
        xml.writeNamespace(declaration.getKey(), declaration.getValue());
      }
    }
    List<XmlElement.XmlAttribute> attributes = attributes(element);
    for (int i = 0; i < attributes.size(); i++) {
      XmlElement.XmlAttribute attribute = attributes.get(i);
      // Unqualified attributes have no prefix; the others use the prefix found for them above,
      // matched by index.
      if (attribute.namespaceUri == null) {
        xml.writeAttribute(attribute.localName, attribute.value);
      } else {
        xml.writeAttribute(attributePrefixes.get(i), attribute.namespaceUri, attribute.localName, attribute.value);
      }
    }
    if (empty) {
      return;
    }
    if (element.text != null) {
      // Text containing "]]>" cannot sit in one CDATA section, so it is escaped as normal
      // characters instead.
      if (cdataElements.contains(element) && !element.text.contains("]]>")) {
        xml.writeCData(element.text);
      } else {
        xml.writeCharacters(element.text);
      }
    }
    for (XmlElement child : children(element)) {
      // Each child starts on its own line, indented one level deeper.
      indent(xml, depth + 1);
      writeXmlElement(xml, child, scope, depth + 1);
    }
    // The end tag gets its own line only after children; text-only elements stay on one line.
    if (!children(element).isEmpty()) {
      indent(xml, depth);
    }
    xml.writeEndElement();
  }

  private static List<XmlElement.XmlAttribute> attributes(XmlElement element) {
    return element.attributes != null ? element.attributes : Collections.emptyList();
  }

  private static String lookup(String prefix, Map<String, String> inScope, Map<String, String> declarations) {
    // Declarations on this element shadow those inherited from ancestors.
    return declarations.containsKey(prefix) ? declarations.get(prefix) : inScope.get(prefix);
  }

  /**
   * The prefix for the namespace, declared here if it is not in scope. Elements may use the
   * default namespace, attributes without namespace have no prefix.
   */
  private static String prefix(String namespaceUri, boolean isElement, Map<String, String> inScope, Map<String, String> declarations) {
    if (namespaceUri == null) {
      // An element without namespace must undo a non-empty default namespace in scope, so an empty
      // default namespace is declared on it.
      if (isElement && lookup("", inScope, declarations) != null && !lookup("", inScope, declarations).isEmpty()) {
        declarations.put("", "");
      }
      return "";
    }
    // Only elements can use the default namespace; attributes in a namespace always need a prefix.
    if (isElement && namespaceUri.equals(lookup("", inScope, declarations))) {
      return "";
    }
    Map<String, String> all = new HashMap<>(inScope);
    all.putAll(declarations);
    // Any prefix already bound to the namespace is reused; with several, HashMap order decides
    // which.
    for (Map.Entry<String, String> binding : all.entrySet()) {
      if (!binding.getKey().isEmpty() && namespaceUri.equals(binding.getValue())) {
        return binding.getKey();
      }
    }
    // Otherwise a new prefix is declared on this element: the preferred one, else ns, with 1, 2
    // and so on appended while taken, e.g. ns1 when ns is in use.
    String preferred = PREFERRED_PREFIXES.getOrDefault(namespaceUri, "ns");
    String prefix = preferred;
    for (int i = 1; all.containsKey(prefix); i++) {
      prefix = preferred + i;
    }
    declarations.put(prefix, namespaceUri);
    return prefix;
  }

  private static void indent(XMLStreamWriter xml, int depth) throws XMLStreamException {
    // A newline plus two spaces per level: depth 2 gives a newline and four spaces.
    StringBuilder indentation = new StringBuilder("\n");
    for (int i = 0; i < depth; i++) {
      indentation.append("  ");
    }
    xml.writeCharacters(indentation.toString());
  }
}
