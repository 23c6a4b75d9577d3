/*
 * Defines an activity that copies values from one expression into another, as a list of
 * left-to-right mappings. checkReferences checks each mapping and keeps only the valid ones, while
 * checkSanity delegates to every mapping. BPMN reading and writing store each mapping as a nested
 * "mapping" element in the extension block. At run time DataMapperImpl parses each mapping into
 * bindings, converts between single values and lists, and writes the right-hand variable.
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

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Read from JSON as "dataMapper", and from BPMN as a serviceTask whose type attribute is
 * "dataMapper".
 */
@TypeName("dataMapper")
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute = "type", value = "dataMapper")
public class DataMapper extends Activity implements FeatureComponent, Checkable {

  /**
   * Null means there are no mappings; the checks and writeBpmn all test for it.
   */
  protected List<DataMapping> mappings;

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    if (mappings != null) {
      for (DataMapping mapping : mappings) {
        mapping.checkReferences(ctx);
      }

      // Remove mappings with error
      this.mappings = mappings.stream().filter(DataMapping::isValid).collect(Collectors.toList());

      // No more mappings. Set to null.
      if (this.mappings.isEmpty()) {
        // When every mapping is dropped the field goes back to null, so it looks the same as a
        // mapper that never had any.
        this.mappings = null;
      }
    }
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
    if (mappings != null) {
      for (DataMapping mapping : mappings) {
        mapping.checkSanity(ctx);
      }
    }
  }

  @Override
  public String getFeature() {
    // Feature key this activity reports as a FeatureComponent.
    return "Activity.DataMapper";
  }

  public List<DataMapping> getMappings() {
    return mappings;
  }

  public void setMappings(List<DataMapping> mappings) {
    this.mappings = mappings;
  }

  /**
   * left is the source expression, right the target it is copied into.
   */
  public DataMapper mapping(String left, String right) {
    return mapping(new DataMapping().leftExpression(left).rightExpression(right));
  }

  public DataMapper mapping(DataMapping mapping) {
    if (mappings == null) {
      mappings = new ArrayList<>();
    }
    mappings.add(mapping);
    return this;
  }

  @Override
  public DataMapper id(String id) {
    super.id(id);
    return this;
  }
  @Override
  public DataMapper name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);

    r.startExtensionElements();

    // Each nested element is entered before DataMapping.readBpmn reads from it and left
    // afterwards; the mappings are appended to any list already set.
    for (XmlElement nestedElement : r.readElementsZenretor("mapping")) {
      r.startElement(nestedElement);

      DataMapping mapping = new DataMapping();
      mapping.readBpmn(r);
      mapping(mapping);

      r.endElement();
    }

    r.endExtensionElements();
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);

    // The extension block is only written when there is at least one mapping.
    if (mappings != null && !mappings.isEmpty()) {
      w.startExtensionElements();

      for (DataMapping mapping : mappings) {
        mapping.writeBpmn(w);
      }

      w.endExtensionElements();
    }
  }
}
