package com.zenretor.workflow.api.bpmn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells apart classes mapped to the same {@link BpmnElement} by a BPMN child element, e.g.
 * "timerEventDefinition" in an intermediateCatchEvent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BpmnTypeChildElement {

  String value();

  /** True if the element is only mapped to the class when it has the child element. */
  boolean required();
}
