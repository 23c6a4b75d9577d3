package com.zenretor.workflow.api.workflow;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.bpmn.XmlElement;
import com.zenretor.workflow.api.types.DataType;

/**
 * A variable declared in a scope, with its data type and an optional default value.
 */
public class Variable extends Element {

  protected String id;
  protected String name;
  protected String description;
  protected DataType type;
  protected Object defaultValue;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Variable id(String id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Variable name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public Variable description(String description) {
    this.description = description;
    return this;
  }

  public DataType getType() {
    return type;
  }

  public Variable type(DataType type) {
    this.type = type;
    return this;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Reads the variable from its own element; the reader must already be positioned on it.
   */
  public void readBpmn(BpmnReader r) {
    this.id = r.readStringAttributeZenretor("id");
    this.name = r.readStringAttributeZenretor("name");
    this.description = r.readStringAttributeZenretor("description");
    XmlElement typeXml = r.readElementZenretor("type");
    if (typeXml != null) {
      this.type = r.readPolymorphicZenretor(typeXml, DataType.class);
    }
    Binding<Object> defaultBinding = r.readBinding("defaultValue", Object.class);
    this.defaultValue = defaultBinding != null ? defaultBinding.getValue() : null;
  }

  /**
   * Writes the variable as its own element, the type as a child element carrying its type
   * attribute, and the default value as a binding of that type.
   */
  public void writeBpmn(BpmnWriter w) {
    w.startElementZenretor("variable");
    w.writeStringAttributeZenretor("id", id);
    w.writeStringAttributeZenretor("name", name);
    w.writeStringAttributeZenretor("description", description);
    if (type != null) {
      w.startElementZenretor("type");
      w.writeTypeAttribute(type);
      type.writeBpmn(w);
      w.endElement();
    }
    if (defaultValue != null) {
      w.writeBinding("defaultValue", new Binding<Object>().value(defaultValue).type(type));
    }
    w.endElement();
  }
}
