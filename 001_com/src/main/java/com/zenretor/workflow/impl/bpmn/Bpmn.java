package com.zenretor.workflow.impl.bpmn;

import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.impl.bpmn.xml.XmlParsingError;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The namespaces of BPMN 2.0 documents and their validation against the BPMN 2.0 schema. The
 * schema files (BPMN20.xsd with Semantic.xsd, BPMNDI.xsd, DI.xsd and DC.xsd) lie in the schema
 * folder next to this class.
 */
public class Bpmn {

  public static final String BPMN_URI = XmlElement.BPMN_URI;
  public static final String BPMNDI_URI = "http://www.omg.org/spec/BPMN/20100524/DI";
  public static final String DC_URI = "http://www.omg.org/spec/DD/20100524/DC";
  public static final String DI_URI = "http://www.omg.org/spec/DD/20100524/DI";
  public static final String ZENRETOR_URI = "http://zenretor.com/bpmn20";
  public static final String ZENRETOR_PREFIX = "e";

  private static Schema schema;

  /**
   * Checks that the document is BPMN 2.0. Elements and attributes of other namespaces are allowed
   * where the schema has extension points.
   * @throws XmlParsingError if the text is not well-formed XML
   * @throws BpmnSchemaValidationError if the document does not conform to the schema
   */
  public static void validate(String bpmnXml) {
    Validator validator = getSchema().newValidator();
    try {
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    } catch (SAXException e) {
      throw new IllegalStateException("The schema validator cannot be restricted to local files", e);
    }
    // the first schema error is reported once the whole document is known to be well-formed
    SAXParseException[] firstError = { null };
    validator.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException e) {
      }
      @Override
      public void error(SAXParseException e) {
        if (firstError[0] == null) {
          firstError[0] = e;
        }
      }
      @Override
      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    try {
      validator.validate(new StreamSource(new StringReader(bpmnXml)));
    } catch (SAXParseException e) {
      throw new XmlParsingError(message(e), e);
    } catch (SAXException | IOException e) {
      throw new XmlParsingError(e.getMessage(), e);
    }
    if (firstError[0] != null) {
      throw new BpmnSchemaValidationError(message(firstError[0]), firstError[0]);
    }
  }

  private static String message(SAXParseException e) {
    return "Line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
  }

  /** The schema is loaded once; a Schema can be shared by threads. */
  private static synchronized Schema getSchema() {
    if (schema == null) {
      URL schemaUrl = Bpmn.class.getResource("schema/BPMN20.xsd");
      try {
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl);
      } catch (SAXException e) {
        throw new IllegalStateException("Could not load the BPMN 2.0 schema from " + schemaUrl, e);
      }
    }
    return schema;
  }
}
