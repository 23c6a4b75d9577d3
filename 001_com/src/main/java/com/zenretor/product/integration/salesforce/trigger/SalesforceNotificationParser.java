/*
 * Parses a Salesforce outbound-message XML body into XmlNotification objects. One of the
 * loadDocument overloads must be called first to set the shared document, and each call replaces
 * it. getNotifications then turns every Notification element into one notification. Each carries
 * its trimmed Id text and the element children of its sObject as name and text pairs.
 */
package com.zenretor.product.integration.salesforce.trigger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SalesforceNotificationParser {
  
  private DocumentBuilderFactory factory;
  
  private DocumentBuilder builder;
  
  private Document document;
  
  public static final String NS_NOTIFICATIONS = "http://soap.sforce.com/2005/09/outbound";
  
  public static final String ELEM_NOTIFICATION = "Notification";
  public static final String ELEM_ID = "Id";
  public static final String ELEM_S_OBJECT = "sObject";

  public SalesforceNotificationParser() throws ParserConfigurationException {
    factory = DocumentBuilderFactory.newInstance();
    // Incoming messages must not pull in external entities
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    builder = factory.newDocumentBuilder();
  }
  
  public void loadDocument(String xml) throws SAXException, IOException {
    // The string is encoded with the platform default charset before parsing.
    document = builder.parse(new ByteArrayInputStream(xml.getBytes()));
  }
  
  public void loadDocument(File file) throws SAXException, IOException {
    document = builder.parse(file);
  }
  
  public void loadDocument(InputStream stream) throws SAXException, IOException {
    document = builder.parse(stream);
  }
  
  public List<XmlNotification> getNotifications() {
    List<XmlNotification> notifications = new ArrayList<>();
    
    // Notification elements are found at any depth by exact node name, in document order.
    NodeList nodes = document.getElementsByTagName(ELEM_NOTIFICATION);
    
    for(int numNotifications=0 ; numNotifications<nodes.getLength() ; numNotifications++) {
      Node node = nodes.item(numNotifications);
      NodeList notePayload = node.getChildNodes();
      
      // Created for every Notification element, so one without Id or sObject still yields a
      // notification with null id and fields.
      XmlNotification notification = new XmlNotification();
      
      for(int numContent=0 ; numContent < notePayload.getLength() ; numContent++) {
        Node content = notePayload.item(numContent);
        // Only element children count; Id and sObject are matched by node name or by local name,
        // and any other element is ignored.
        if(content.getNodeType()==Node.ELEMENT_NODE) {
          // TODO: We should probably worry about namespaces based on the exposed WSDL
          if(!ELEM_ID.equals(content.getNodeName()) && !ELEM_ID.equals(content.getLocalName())) {
            if(ELEM_S_OBJECT.equals(content.getNodeName()) || ELEM_S_OBJECT.equals(content.getLocalName())) {
              NodeList fields = content.getChildNodes();
              for(int numField=0 ; numField<fields.getLength() ; numField++) {
                Node field = fields.item(numField);
                if(field.getNodeType()==Node.ELEMENT_NODE) {
                  // Field names are stored as node names, so a prefix such as sf:Amount is kept
                  // here and stripped later by XmlNotification; text content includes the text of
                  // any nested elements.
                  notification.field(field.getNodeName(), field.getTextContent());
                }
              }
            }
          }
          else {
            String id = content.getTextContent();
            // Surrounding whitespace is removed, so <Id> 42 </Id> gives 42; a later Id element in
            // the same Notification overwrites an earlier one.
            notification.id(id !=null ? id.trim() : null);
          }
        }
      }
      
      notifications.add(notification);
    }
    
    return notifications;
  }
}
