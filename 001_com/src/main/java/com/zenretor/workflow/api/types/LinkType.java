/*
 * Data type for links kept as String values, so readBpmnValue returns the value attribute text as
 * is.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

/**
 * Links (URLs) as text.
 */
@TypeName("link")
public class LinkType extends DataType {

  public static final LinkType INSTANCE = new LinkType();

  @Override
  public Type getValueType() {
    return String.class;
  }
}
