/*
 * Extends the generic BPMN mapper with product-specific handling that mutates the parsed workflow
 * in place. After parsing, the first and last edge dockers are turned into coordinates relative to
 * their source and target shapes. Permission elements are then moved out of the workflow's
 * extensionElements into an AccessControlList, and a manual-decision flag is lifted off exclusive
 * gateways, including gateways in nested activities. Writing reverses this: the ACL is
 * re-serialized into extensionElements, and the dockers are made absolute only for the duration of
 * the write. Because the diagram is shared state, the write path assumes it is in the relative
 * form the read path leaves.
 */
package com.zenretor.product.bpmn;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.acl.GroupIdentity;
import com.zenretor.product.acl.OrganizationIdentity;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.engine.StreamMapper;
import com.zenretor.util.IllegalArgument;
import com.zenretor.workflow.api.activities.ExclusiveGateway;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Element;
import com.zenretor.workflow.api.workflow.diagram.Diagram;
import com.zenretor.workflow.api.workflow.diagram.Edge;
import com.zenretor.workflow.api.workflow.diagram.Node;
import com.zenretor.workflow.api.workflow.diagram.Point;
import com.zenretor.workflow.impl.bpmn.BpmnMapper;
import com.zenretor.workflow.impl.bpmn.BpmnReaderImpl;
import com.zenretor.workflow.impl.bpmn.xml.XmlReader;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.json.JsonStreamMapper;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductBpmnMapper extends BpmnMapper {
  
  static Logger log = LoggerFactory.getLogger(ProductBpmnMapper.class);
  
  private static final String ACL_PERMISSION = "permission";
  private static final String ACL_ACTION = "action";
  private static final String ACL_IDENTITY_ID = "identityId";
  private static final String ACL_IDENTITY_TYPE = "identityType";

  /**
   * Builds the mapper from the brewery's JsonStreamMapper and reports itself as a singleton.
   */
  public static class Supplier implements com.zenretor.workflow.impl.configuration.Supplier {
    @Override
    public Object supply(Brewery brewery) {
      JsonStreamMapper jsonStreamMapper = brewery.get(JsonStreamMapper.class);
      return new ProductBpmnMapper(jsonStreamMapper);
    }
    @Override
    public boolean isSingleton() {
      return true;
    }
  }

  public ProductBpmnMapper(JsonStreamMapper jsonStreamMapper) {
    super(jsonStreamMapper);
  }

  /**
   * Uses a plain StreamMapper instead of a brewery-supplied JsonStreamMapper, so no configuration
   * is needed.
   */
  public static BpmnMapper createForTest() {
    return new ProductBpmnMapper(new StreamMapper());
  }

  @Override
  public AbstractWorkflow readFromString(String xmlString, BpmnReaderImpl bpmnReader) {
    StringReader stringReader = new StringReader(xmlString);
    XmlElement xmlRoot = XmlReader.parseXml(stringReader);
    
    AbstractWorkflow workflow = bpmnReader.readDefinitions(xmlRoot);

    makeEdgeDockersRelative(workflow.getDiagram());
    
    // product specific properties
    readPropertiesWorkflow(workflow);
    
    return workflow;
  }
  
  @Override
  public AbstractWorkflow readFromReader(Reader reader) {
    AbstractWorkflow workflow = super.readFromReader(reader);
    makeEdgeDockersRelative(workflow.getDiagram());

    // product specific properties
    readPropertiesWorkflow(workflow);
    
    return workflow;
  }

  /**
   * The ACL is read only from the workflow element itself; activities only get their gateway flags
   * read.
   */
  protected void readPropertiesWorkflow(AbstractWorkflow workflow) {
    
    // ACL
    readAccess(workflow);
    
    readPropertiesActivities(workflow.getActivities());
  }

  public void readPropertiesActivities(List<Activity> activities) {
    if (activities!=null) {
      for (Activity activity : activities) {
        readPropertiesActivity(activity);
      }
    }
  }

  /**
   * Recurses into each activity's child activities, so gateways at any depth are handled.
   */
  protected void readPropertiesActivity(Activity activity) {
    if (activity instanceof ExclusiveGateway) {
      readPropertiesExclusiveGateway((ExclusiveGateway)activity);
    }
    
    readPropertiesActivities(activity.getActivities());
  }

  protected void readPropertiesExclusiveGateway(ExclusiveGateway exclusiveGateway) {
    XmlElement bpmn = exclusiveGateway.getBpmn();
    if (bpmn!=null) {
      // The attribute is removed rather than only read, so it does not stay in the stored XML
      // element. Any value other than "true" leaves the property unset.
      String isManualDecision = bpmn.removeAttribute("http://zenretor.com/bpmn20","isManualDecision");
      if("true".equals(isManualDecision)) {
        exclusiveGateway.setProperty("isManualDecision", true);
      }
    }
  }

  protected void readAccess(Element element) {
    XmlElement bpmn = element.getBpmn();
    if (bpmn!=null) {
      XmlElement extensionElements = bpmn.getElement("http://www.omg.org/spec/BPMN/20100524/MODEL", "extensionElements");
      if (extensionElements!=null) {
        // Removing the permission elements keeps them out of the raw extension XML; writeAccess
        // regenerates them from the AccessControlList when the workflow is written.
        List<XmlElement> permissions = extensionElements.removeElements("http://zenretor.com/bpmn20", ACL_PERMISSION);
        if (permissions!=null) {
          AccessControlList access = new AccessControlList();
          for (XmlElement permission: permissions) {
            String action = permission.getAttribute("http://zenretor.com/bpmn20", ACL_ACTION);
            String identityType = permission.getAttribute("http://zenretor.com/bpmn20", ACL_IDENTITY_TYPE);
            String identityId = permission.getAttribute("http://zenretor.com/bpmn20", ACL_IDENTITY_ID);
            
            AccessIdentity identity = null;
            // The type strings match the names writeAccess derives from identity class names. A
            // malformed id makes the ObjectId constructor throw, and this method does not catch
            // it.
            if ("user".equals(identityType)) {
              identity = new UserIdentity(new ObjectId(identityId));
            } else if ("group".equals(identityType)) {
              identity = new GroupIdentity(new ObjectId(identityId));
            } else if ("organization".equals(identityType)) {
              identity = new OrganizationIdentity(new ObjectId(identityId));
            }
            access.permission(identity, action);
          }
          // The list is attached only when a permission list was returned, even if that list was
          // empty.
          AccessControlList.setAccess(element, access);
        }
      }
    }
  }

  protected void writeAccess(Element element) {
    AccessControlList access = AccessControlList.getAccess(element);
    if (access!=null) {
      Map<String, List<AccessIdentity>> permissions = access.getPermissions();
      if (permissions!=null) {
        
        XmlElement bpmn = element.getBpmn();
        // An element with no BPMN XML gets an empty one, so the permissions have somewhere to go.
        if (bpmn==null) {
          bpmn = new XmlElement();
          element.setBpmn(bpmn);
        }
        
        // Reuses existing extensionElements if present and declares the "e" prefix for the
        // Zenretor namespace.
        XmlElement extensionElements = bpmn.getOrCreateChildElement("http://www.omg.org/spec/BPMN/20100524/MODEL", "extensionElements");
        extensionElements.addNamespace("http://zenretor.com/bpmn20", "e");

        for (String action: permissions.keySet()) {
          List<AccessIdentity> identities = permissions.get(action);
          if (identities!=null) {
            for (AccessIdentity identity: identities) {
              ObjectId identityId = identity.getId();
              if (identityId!=null) {
                // Requires identity class names that end in "Identity". For example, UserIdentity
                // becomes "useridentity", and cutting the last 8 characters gives "user";
                // GroupIdentity gives "group" and OrganizationIdentity gives "organization".
                String identityType = identity.getClass().getSimpleName().toLowerCase();
                identityType = identityType.substring(0, identityType.length()-8); // get rid of identity suffix
                // One permission element is written per action and identity pair; identities
                // without an id are skipped.
                XmlElement permission = extensionElements.createChildElement("http://zenretor.com/bpmn20", ACL_PERMISSION);
                permission.addAttribute("http://zenretor.com/bpmn20", ACL_ACTION, action);
                permission.addAttribute("http://zenretor.com/bpmn20", ACL_IDENTITY_TYPE, identityType);
                permission.addAttribute("http://zenretor.com/bpmn20", ACL_IDENTITY_ID, identityId.toString());
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected BpmnReaderImpl createBpmnReaderImpl() {
    return new ProductBpmnReaderImpl(bpmnMappings, jsonStreamMapper);
  }

  /** Converts the absolute coordinates of the first and last dockers
   * into coordinates relative to their source and target shapes.
   */
  private void makeEdgeDockersRelative(Diagram diagram) {
    // A workflow without a diagram is left unchanged.
    if (diagram==null) return;
    
    if (diagram.hasEdges()) {
      for (Edge edge : diagram.edges) {
        if (edge.hasDockers()) {
          
          // make first docker relative to the source shape (fromId)
          Node sourceShape = findShape(diagram, edge.fromId);
          // If the source shape is not found, the last docker is left untouched too, even when its
          // target shape exists. An edge with a single docker only has that docker adjusted,
          // relative to the source.
          if (sourceShape!=null) {
            // For example, with the source shape's upper-left corner at (100,50), a docker at
            // (130,70) becomes (30,20).
            Point firstDocker = edge.dockers.get(0);
            makePointRelativeToShape(firstDocker, sourceShape);
            
            // make last docker relative to the target shape (toId)
            if (edge.dockers.size()>1) {
              Node targetShape = findShape(diagram, edge.toId);
              if (targetShape!=null) {
                Point lastDocker = edge.dockers.get(edge.dockers.size()-1);
                makePointRelativeToShape(lastDocker, targetShape);
              }
            }
          }
        }
      }
    }
  }
  
  @Override
  public void writeToStream(AbstractWorkflow workflow, OutputStream outputStream) {
    // Reverses makeEdgeDockersRelative on the workflow's own diagram before writing, and restores
    // the relative form afterwards. Like the read side, edges without a found shape are skipped.
    makeEdgeDockersAbsolute(workflow.getDiagram());
    // The finally block makes sure the in-memory diagram returns to relative form even if writing
    // throws.
    try {
      // Puts the ACL back into the workflow's BPMN XML before the base class serializes it.
      writeAccess(workflow);
      super.writeToStream(workflow, outputStream);
    } finally {
      makeEdgeDockersRelative(workflow.getDiagram());
    }
  }

  private void makeEdgeDockersAbsolute(Diagram diagram) {
    if (diagram==null) return;
    
    if (diagram.hasEdges()) {
      for (Edge edge : diagram.edges) {
        if (edge.hasDockers()) {
          
          // make first docker absolute using the source shape (fromId)
          Node sourceShape = findShape(diagram, edge.fromId);
          if (sourceShape!=null) {
            Point firstDocker = edge.dockers.get(0);
            makePointAbsolute(firstDocker, sourceShape);
            
            // make last docker absolute using the target shape (toId)
            if (edge.dockers.size()>1) {
              Node targetShape = findShape(diagram, edge.toId);
              if (targetShape!=null) {
                Point lastDocker = edge.dockers.get(edge.dockers.size()-1);
                makePointAbsolute(lastDocker, targetShape);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Mutates the point in place; makePointAbsolute is its exact inverse, so a
   * relative-then-absolute round trip restores the original coordinates.
   */
  private void makePointRelativeToShape(Point point, Node shape) {
    IllegalArgument.checkNotNull(point, "point");
    IllegalArgument.checkNotNull(shape, "shape");
    point.x -= shape.bounds.upperLeft.x;
    point.y -= shape.bounds.upperLeft.y;
  }
  
  private void makePointAbsolute(Point point, Node shape) {
    IllegalArgument.checkNotNull(point, "point");
    IllegalArgument.checkNotNull(shape, "shape");
    point.x += shape.bounds.upperLeft.x;
    point.y += shape.bounds.upperLeft.y;
  }
  
  private Node findShape(Diagram diagram, String id) {
    // Only direct children of the canvas are searched, and the first node with a matching id wins;
    // nodes nested deeper are not found, and their edges keep their coordinates.
    if (diagram==null || !diagram.hasChildren() || id==null) return null;
    for (Node node : diagram.canvas.children) {
      if (id.equals(node.id)) {
        return node;
      }
    }
    return null;
  }
}
