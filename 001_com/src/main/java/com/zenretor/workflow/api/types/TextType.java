package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

/**
 * Text, on one line unless it is multi-line.
 */
@TypeName("text")
public class TextType extends DataType {

  /** Shared single-line instance; use new TextType().multiLine() for multi-line text. */
  public static final TextType INSTANCE = new TextType();

  /** Only stored when true. */
  protected Boolean multiLine;

  public TextType multiLine() {
    this.multiLine = true;
    return this;
  }

  public boolean isMultiLine() {
    return Boolean.TRUE.equals(multiLine);
  }

  @Override
  public Type getValueType() {
    return String.class;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    if (Boolean.TRUE.equals(r.readBooleanAttributeZenretor("multiLine"))) {
      multiLine = true;
    }
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    if (isMultiLine()) {
      w.writeBooleanAttributeZenretor("multiLine", true);
    }
  }
}
