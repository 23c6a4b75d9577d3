/*
 * Describes, in the workflow model, an activity that turns a text template into a named document
 * of a given format. The text, document name and format are kept as strings and stored as
 * extension elements of a BPMN serviceTask whose type attribute is documentTask. The text and name
 * go through the reference checker, and DocumentTaskImpl reads them through the getters when
 * parsing. The fluent setters return this, so a task can be built with chained calls.
 */
package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.workflow.Activity;

@TypeName("documentTask")
@BpmnElement ("serviceTask")
@BpmnTypeAttribute(attribute="type", value="documentTask")
public class DocumentTask extends Activity implements FeatureComponent, Checkable {

  // Template for the document body. It is checked as a text template and written as CDATA.
  protected String text;
  protected String documentName;
  protected String format;
  // Reached only through its accessors. readBpmn and writeBpmn leave it out, so it is not carried
  // through a BPMN round trip.
  @Deprecated
  protected String outputVariableName;

  @Override
  public String getFeature() {
    // Feature key reported through FeatureComponent for this activity type.
    return "Activity.Document";
  }

  
  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    // The value returned by checkTextTemplate replaces each field, so the checked form is what
    // gets stored. The format is not checked here.
    text = ctx.checkTextTemplate(text);
    documentName = ctx.checkTextTemplate(documentName);
  }

  // No sanity rules apply to this activity.
  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }  

  // fluent generated methods

  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    this.text = text;
  }

  // Fluent form of setText, so calls can be chained.
  public DocumentTask text(String text) {
    this.text = text;
    return this;
  }
  
  public String getDocumentName() {
    return documentName;
  }
  
  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public DocumentTask documentName(String documentName) {
    this.documentName = documentName;
    return this;
  }
  
  public String getFormat() {
    return format;
  }
  
  public void setFormat(String format) {
    this.format = format;
  }

  public DocumentTask format(String format) {
    this.format = format;
    return this;
  }
  
  public String getOutputVariableName() {
    return outputVariableName;
  }
  
  public void setOutputVariableName(String outputVariableName) {
    this.outputVariableName = outputVariableName;
  }

  public DocumentTask outputVariableName(String outputVariableName) {
    this.outputVariableName = outputVariableName;
    return this;
  }

  // parent generated methods //////////////////////////////////////////////

  @Override
  public String getId() {
    return super.getId();
  }
  
  @Override
  public void setId(String id) {
    super.setId(id);
  }

  // Narrows the return type to DocumentTask so a chain that starts with id(...) can keep calling
  // this class's fluent setters.
  @Override
  public DocumentTask id(String id) {
    super.id(id);
    return this;
  }


  @Override
  public void readBpmn(BpmnReader r) {
    // Base activity attributes are read first. The document fields come only from the extension
    // elements that follow.
    super.readBpmn(r);

    // An element that is missing leaves its field as it was rather than clearing it. Elements are
    // read in the same order writeBpmn writes them.
    r.startExtensionElements();
    
    XmlElement documentNameElement = r.readElementZenretor("documentName");
    if (documentNameElement != null) {
      this.documentName = documentNameElement.getText();
    }

    XmlElement textElement = r.readElementZenretor("text");
    if (textElement != null) {
      this.text = textElement.getText();
    }

    XmlElement formatElement = r.readElementZenretor("format");
    if (formatElement != null) {
      this.format = formatElement.getText();
    }

    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);

    w.startExtensionElements();

    // Null fields are skipped. Text and name go out as CDATA, so template characters such as < or
    // & stay literal; the format is a plain text element.
    if (documentName != null) {
      w.writeCDataTextZenretor("documentName", documentName);
    }

    if (text != null) {
      w.writeCDataTextZenretor("text", text);
    }
    
    if (format != null) {
      w.writeTextElementZenretor("format", format);
    }

    // Closes the block opened by startExtensionElements; the two calls must pair.
    w.endExtensionElements();
  }


}
