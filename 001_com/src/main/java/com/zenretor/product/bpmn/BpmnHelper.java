/*
 * Reads and writes Zenretor-namespace extension content through a BpmnReader or BpmnWriter: keyed
 * configuration elements, ObjectId-valued attributes and an account element holding an id. Each
 * read of a child element is bracketed by startElement and endElement, so attribute reads in
 * between apply to that child and the reader's position is restored afterwards.
 */
package com.zenretor.product.bpmn;

import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmnHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(BpmnHelper.class);

  /**
   * Wraps the keys in a list, so each lookup in the loop is a linear contains check.
   */
  public static Map<String,String> readConfigurations(BpmnReader r, String ... keys) {
    return readConfigurations(r, Arrays.asList(keys));
  }

  public static Map<String,String> readConfigurations(BpmnReader r, Collection<String> keys) {
    Map<String,String> configuration = new HashMap<>();
    // A null result means there are no configuration elements, and the method then returns an
    // empty map.
    List<XmlElement> configurationElems = r.readElementsZenretor("configuration");
    if (configurationElems!=null) {
      for (XmlElement element : configurationElems) {
        // Must be paired with the endElement below; without it the key attribute would be read
        // from the enclosing element.
        r.startElement(element);
          String key = r.readStringAttributeZenretor("key");
          // Keys not requested are ignored, and a repeated key keeps the value of its last
          // non-blank occurrence.
          if (key!=null && keys.contains(key)) {
            String value = element.getText();
            // Blank or null text leaves the key out of the map rather than mapping it to an empty
            // string.
            if (StringUtil.isNotNullOrWhitespace(value)) {
              configuration.put(key, value);
            }
          }
        r.endElement();
      }
    }
    return configuration;
  }
  
  /**
   * The value goes into the element's text body, which is where readConfigurations reads it back
   * with getText.
   */
  public static void writeConfiguration(BpmnWriter w, String key, String value) {
    w.startElementZenretor("configuration");
      w.writeStringAttributeZenretor("key", key);
      w.writeText(value);
    w.endElement();
  }
  
  public static ObjectId readObjectIdAttributeBpmn(BpmnReader r, String attribute) {
    String value = r.readStringAttributeBpmn(attribute);
    return stringToObjectId(value);
  }
  
  public static ObjectId readObjectIdAttributeZenretor(BpmnReader r, String attribute) {
    String value = r.readStringAttributeZenretor(attribute);
    return stringToObjectId(value);
  }
  
  /**
   * Strips one leading underscore, so "_" followed by a valid hex id parses the same as the id
   * alone; unparseable text is logged and yields null instead of throwing.
   */
  private static ObjectId stringToObjectId(String value) {
    if (value!=null) {
      try {
        if (value.startsWith("_")) {
          value = value.substring(1); 
        }
        return new ObjectId(value);
      } catch (IllegalArgumentException e) {
        LOGGER.warn("Couldn't parse ObjectId.", e);
      }
    }
    return null;
  }

  /**
   * The id is read as a Zenretor-namespace attribute, the same way writeAccountId writes it as an
   * Zenretor-namespace attribute.
   */
  public static ObjectId readAccountId(BpmnReader r) {
    XmlElement element = r.readElementZenretor("account");
    if (element!=null) {
      r.startElement(element);
        ObjectId accountId = BpmnHelper.readObjectIdAttributeZenretor(r, "id");
      r.endElement();
      return accountId;
    }
    return null;
  }
  
  /**
   * A null id writes no account element, so readAccountId on the same output returns null.
   */
  public static void writeAccountId(BpmnWriter w, ObjectId accountId) {
    if (accountId!=null) {
      w.startElementZenretor("account");
        w.writeStringAttributeZenretor("id", accountId.toString());
      w.endElement();
    }
  }

}
