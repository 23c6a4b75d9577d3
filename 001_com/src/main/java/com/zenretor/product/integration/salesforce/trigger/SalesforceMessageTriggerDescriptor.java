/*
 * Describes a Salesforce outbound-message trigger and derives its data type from an uploaded WSDL.
 * Creation must carry neither a WSDL id nor a type descriptor id. A later patch that updates
 * wsdlId parses the WSDL and checks that its notification endpoint names this organization and
 * descriptor. It then builds a TypeDescriptor from the notified object's schema, and either saves
 * it under the existing id or inserts it as new and records the new id in the patch. Once both ids
 * are set the descriptor counts as valid and exposes one hidden output typed by that
 * TypeDescriptor, which SalesforceMessageTriggerImpl uses when converting incoming values.
 */
package com.zenretor.product.integration.salesforce.trigger;

import com.zenretor.db.FileSystem;
import com.zenretor.product.db.Patch;
import com.zenretor.product.db.stores.TypeDescriptorStore;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.product.types.CustomType;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.product.types.TypeDescriptorField;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.google.common.collect.ImmutableList;
import com.mongodb.gridfs.GridFSDBFile;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * When a WSDL file is added to this descriptor the fields
 * of the corresponding TypeDescriptor are refreshed.
 */
@TypeName("salesforceMessageDescriptor")
public class SalesforceMessageTriggerDescriptor extends TriggerDescriptor {
  
  private static final Logger LOG = LoggerFactory.getLogger(SalesforceMessageTriggerDescriptor.class);
  
  /**
   * Id of the uploaded WSDL file in the file system; it can only arrive through a patch, since
   * onCreate rejects it.
   */
  public ObjectId wsdlId;
  
  /**
   * Id of the TypeDescriptor built from the WSDL; applyPatches fills it in the first time a WSDL
   * is accepted and reuses it for later uploads.
   */
  public ObjectId typeDescriptorId;

  public SalesforceMessageTriggerDescriptor wsdlId(ObjectId wsdlId) {
    this.wsdlId = wsdlId;
    return this;
  }
  
  public SalesforceMessageTriggerDescriptor typeDescriptorId(ObjectId typeDescriptorId) {
    this.typeDescriptorId = typeDescriptorId;
    return this;
  }
  
  @Override
  public void onCreate(ObjectId organizationId) {
    super.onCreate(organizationId); 
    
    // A WSDL file must be uploaded after descriptor creation to properly setup the TypeDescriptor.
    if(wsdlId != null) {
      throw new BadRequestException("You cannot reference a WSDL on descriptor creation.");
    }
    
    // The TypeDescriptor is created or overwritten by applyPatches, so an existing one cannot be
    // attached at creation.
    if(typeDescriptorId != null) {
      throw new BadRequestException("You cannot reference an existing type descriptor.");
    }
  }
  
  @Override
  public void applyPatches(Patch patch) {
    super.applyPatches(patch);
    
    SalesforceMessageTriggerDescriptor original = (SalesforceMessageTriggerDescriptor) patch.getOriginal();
    
    // Cache the old WSDL file id as we might need it to delete it while replacing it 
    ObjectId oldWsdlId = original.wsdlId;
    
    // Registers the incoming wsdlId with the patch; the block below runs only when the patch is
    // non-empty and reports an update for wsdlId, so other patches leave the type descriptor and
    // files alone.
    patch.objectId(wsdlId, "wsdlId");
    
    // If we're setting a new WSDL file
    if(!patch.isEmpty() && patch.hasFieldUpdate("wsdlId")) {
      // The prototype is built by the stored descriptor, so the WSDL, type descriptor id,
      // organization id and descriptor id used for parsing and the endpoint check are those held
      // by original. A BadRequestException from parsing stops the patch here, before anything is
      // stored or the old file is deleted.
      TypeDescriptorStore typeDescriptorStore = dependencies.get(TypeDescriptorStore.class);
      
      // Parse the WSDL and build a corresponding prototype TypeDescriptor
      TypeDescriptor typeDescriptor = original.buildTypeDescriptor();

      if(original.typeDescriptorId != null) {
        // We already have an existing TypeDescriptor, reuse it...
        typeDescriptor.id(original.typeDescriptorId);
        // Saving under the existing id keeps the id that CustomType outputs built from
        // typeDescriptorId already point at.
        typeDescriptorStore.save(typeDescriptor);
      }
      else {
        // Otherwise create a new one and add its id to the patch 
        typeDescriptor.id(new ObjectId());
        typeDescriptorStore.insert(typeDescriptor);
        // Set on this instance as well as recorded in the patch, so isValid and
        // getOutputDescriptors on this object see the new id.
        typeDescriptorId = typeDescriptor.getId();
        patch.addUpdate(typeDescriptorId, "typeDescriptorId");
      }

      // Runs only after the new type descriptor is stored, so a failed parse above leaves the old
      // WSDL file in place.
      if(oldWsdlId != null) {
        // If we're replacing an existing WSDL file, delete it 
        FileSystem fileSystem = dependencies.get(FileSystem.class);
        fileSystem.deleteFileInOrganization(organizationId, oldWsdlId);  
      }
    }
  }
  
  @Override
  public String getFeature() {
    return "Trigger." + "SalesforceMessage";
  }

  @Override
  public String getServiceKey() {
    return "salesforce";
  }

  @Override
  public String getTriggerType() {
    return SalesforceMessageTrigger.KEY;
  }

  @Override
  public boolean isValid() {
    // Both ids are set only after a WSDL upload has passed applyPatches, so a freshly created
    // descriptor is invalid.
    return wsdlId != null
        && typeDescriptorId != null;
  }

  /**
   * The whole URL must match: any prefix, then /api/v1/<org>/salesforce/notify/<descriptor> with
   * nothing after the final id, so a trailing slash or query string fails.
   */
  private static final Pattern ENDPOINT_URL_PATTERN
      = Pattern.compile(".*?/api/v1/(\\w+)/salesforce/notify/(\\w+)$");
  
  public static boolean isValidDescriptorEndpoint(String url, ObjectId organizationId, ObjectId descriptorId) {
    if(url == null || url.isEmpty() || organizationId == null || descriptorId == null) {
      return false;
    }
    
    // For a URL ending in /api/v1/abc/salesforce/notify/def the pattern matches, but abc is not a
    // valid ObjectId, so the constructor throws IllegalArgumentException and the method returns
    // false. With valid hex ids, both must equal the given organization and descriptor ids.
    Matcher m = ENDPOINT_URL_PATTERN.matcher(url);
    if(m.matches()) {
      try {
        ObjectId expOrgId = new ObjectId(m.group(1));
        ObjectId expDescId = new ObjectId(m.group(2));
        
        if(organizationId.equals(expOrgId) && descriptorId.equals(expDescId)) {
          return true;
        }
      }
      catch(IllegalArgumentException e) {
        LOG.error("Couldn't parse ObjectId in endpoint URL: " + url, e);
        return false;
      }
    }
    
    return false;
  }
  
  // TODO: Factor this out as a utility?
  private TypeDescriptor buildTypeDescriptor() {
    // Fetches the WSDL and walks it in three XPath steps. The Notification element's type names
    // the notification complexType, whose sObject element's type names the object complexType,
    // whose extension sequence elements become the fields. For example, types
    // tns:OpportunityNotification and ens:Opportunity resolve to OpportunityNotification and
    // Opportunity, and an element Amount__c of type xsd:double becomes key Amount__c, name Amount,
    // NumberType. The prototype always carries this descriptor's typeDescriptorId and
    // organizationId; when no file is found it carries nothing else.
    FileSystem fileSystem = dependencies.get(FileSystem.class);

    // Load the WSDL from the GridFS storage 
    GridFSDBFile wsdl = fileSystem.findById(wsdlId);
    
    TypeDescriptor typeDescriptorPrototype = new TypeDescriptor();
    typeDescriptorPrototype.id(typeDescriptorId);
    typeDescriptorPrototype.organizationId(organizationId);
    
    if(wsdl != null) {
      // We'll need a parser...
      XPathFactory xpFactory = XPathFactory.newInstance();
      XPath xpath = xpFactory.newXPath();
      
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // Uploaded files must not pull in external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = factory.newDocumentBuilder();
        Document doc = dBuilder.parse(wsdl.getInputStream());
        
        // Before anything else, verify the endpoint URL
        XPathExpression urlExp = xpath.compile(
            "/definitions/" +
            "service[@name='NotificationService']/" +
            "port/address/@location");
        String endpointUrl = (String) urlExp.evaluate(doc, XPathConstants.STRING);
        // Checked before any schema parsing, so a WSDL for another organization or descriptor is
        // deleted and rejected without producing fields; the descriptor id compared is this
        // object's id.
        if(!isValidDescriptorEndpoint(endpointUrl, organizationId, this.id)) {
          // If the provided file is for another trigger descriptor, delete it
          fileSystem.deleteFileInOrganization(organizationId, wsdlId);
          throw new BadRequestException("The uploaded WSDL file does not match the endpoint URL of this trigger descriptor. "
              + "Make sure to configure the correct endpoint URL for the outbound message on Salesforce.");
        }
        
        // Parse the sObject notification schema to identify the object type and its sub-elements 
        XPathExpression xPathExp = xpath.compile("/definitions/" +
            "types/" + 
            "schema/" +
            "element[@name='notifications']" + "/complexType/" + "sequence/" +
            "element[@name='Notification']");
        NodeList nl = (NodeList) xPathExp.evaluate(doc, XPathConstants.NODESET);
        
        // With no Notification element the prototype keeps no fields and no name, and no error is
        // raised.
        if(nl.getLength() > 0) {
          // Salesforce always outputs this field first 
          typeDescriptorPrototype.field(new TypeDescriptorField()
              .key("Id")
              .name("Id")
              .type(TextType.INSTANCE));
          
          // Get the name of the expected sObject type 
          String notificationType = getUnprefixedType(nl.item(0));
          
          xPathExp = xpath.compile("/definitions/" +
              "types/" + 
              "schema/" +
              "complexType[@name='" + notificationType + "']" + "/" +
              "sequence/" +
              "element[@name='sObject']");
          nl = (NodeList) xPathExp.evaluate(doc, XPathConstants.NODESET);
          
          if(nl.getLength() > 0) {
            // Get the type of the notified Salesforce object 
            String objectType = getUnprefixedType(nl.item(0));
            
            xPathExp = xpath.compile("/definitions/" +
                "types/" + 
                "schema/" +
                "complexType[@name='" + objectType + "']" + "/" +
                "complexContent/extension/sequence/element");
            // If the object complexType is missing, nl is empty and the name and external type are
            // still set, leaving only the Id field.
            nl = (NodeList) xPathExp.evaluate(doc, XPathConstants.NODESET);
            
            // We finally found the sObject, initialize the TypeDescriptor
            typeDescriptorPrototype.name(cleanName(objectType));
            // externalType keeps the raw Salesforce name, such as Invoice__c, while name drops the
            // __c suffix.
            typeDescriptorPrototype.externalType(objectType);
            
            // And add its fields as built from this WSDL
            for(int i=0;i<nl.getLength();i++) {
              // The name attribute becomes the key that incoming notification fields are matched
              // against, so it is kept unchanged; only the display name is cleaned.
              String key = getAttributeValue(nl.item(i), "name");
              String name = cleanName(key);
              
              String salesforceTypeText = getUnprefixedType(nl.item(i));
              
              typeDescriptorPrototype.field(new TypeDescriptorField()
                  .key(key)
                  .name(name)
                  .type(parseType(salesforceTypeText)));
            }
          }
        }
      }
      catch(SAXException | IOException | XPathExpressionException | ParserConfigurationException e) {
        // Any parse, I/O or XPath failure is logged with the file id and reported as a
        // BadRequestException, which also aborts applyPatches before anything is stored.
        LOG.error("Couldn't parse Salesforce message WSDL: " + wsdl.getId(), e);
        throw new BadRequestException("The uploaded WSDL file could not be parsed.");
      }
    }
    
    return typeDescriptorPrototype;
  }
  
  /**
   * Maps an unprefixed type name, compared case-insensitively, to a workflow DataType. For
   * instance DateTime gives DateType.DATETIME, double gives NumberType, and any unlisted name such
   * as ID falls back to TextType. type must not be null.
   */
  public static DataType parseType(String type) {
    switch(type.toLowerCase()) {
    case "boolean":
    case "booleantype":
      return BooleanType.INSTANCE;
    case "date":
    case "datetype":
      return DateType.DATE;
    case "datetime":
      return DateType.DATETIME;
    case "currency":
      return MoneyType.INSTANCE;
    case "int":
    case "integer":
    case "float":
    case "double":
    case "number":
    case "numbertype":
      return NumberType.INSTANCE;
    case "string":
    default:
      return TextType.INSTANCE;
    }
  }
  
  /**
   * Strips a trailing __c, so Amount__c becomes Amount; other names and null are returned as
   * given.
   */
  private String cleanName(String name) {
    if(name != null && name.endsWith("__c")) {
      return name.substring(0, name.length() - 3);
    }
    return name;
  }
  
  /**
   * Returns the type attribute with its namespace prefix removed: xsd:string gives string, a value
   * without a colon is returned as is, and a missing attribute gives null. Only the part after the
   * first colon is kept, so a:b:c gives b.
   */
  private String getUnprefixedType(Node node) {
    String type = getAttributeValue(node, "type");
    if(type != null && type.contains(":")) {
      return type.split(":")[1];
    }
    
    return type;
  }
  
  /**
   * Returns null when the node has no attribute of that name; node must be an element, since DOM
   * returns null attributes for other node types.
   */
  private String getAttributeValue(Node node, String key) {
    Node content = node.getAttributes().getNamedItem(key);
    if(content != null) {
      return content.getTextContent();
    }
    return null;
  }
  
  /**
   * The same key names the output here, the output variable looked up in
   * SalesforceMessageTriggerImpl.parse, and the wrapper map built by
   * XmlNotification.toTriggerData.
   */
  public static final String OUTPUT_SALESFORCE_OBJECT = "salesforceObject";
  
  @Override
  public Collection<OutputDescriptor> getOutputDescriptors() {
    TypeDescriptorStore typeDescriptorStore = dependencies.get(TypeDescriptorStore.class);
    TypeDescriptor typeDescriptor = typeDescriptorStore.findById(typeDescriptorId);
    
    if(typeDescriptorId != null) {
      // A single hidden output whose CustomType points at the stored TypeDescriptor, auto-bound
      // under the same key and named after the type descriptor.
      return ImmutableList.of(new OutputDescriptor()
          .hidden(true)
          .key(OUTPUT_SALESFORCE_OBJECT)
          .name(typeDescriptor.getName())
          .type(new CustomType().id(typeDescriptor.getId()))
          .autoBindKey(OUTPUT_SALESFORCE_OBJECT));
    }
    
    // A descriptor with no type descriptor yet exposes no outputs.
    return Collections.emptyList();
  }
  
  @Override
  public Collection<InputDescriptor> getInputDescriptors() {
    return null;
  }
  
  public ObjectId getWsdlId() {
    return wsdlId;
  }

  public void setWsdlId(ObjectId wsdlId) {
    this.wsdlId = wsdlId;
  }

  public ObjectId getTypeDescriptorId() {
    return typeDescriptorId;
  }

  public void setTypeDescriptorId(ObjectId typeDescriptorId) {
    this.typeDescriptorId = typeDescriptorId;
  }

}
