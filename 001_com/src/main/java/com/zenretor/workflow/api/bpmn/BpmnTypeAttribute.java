package com.zenretor.workflow.api.bpmn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells apart classes mapped to the same {@link BpmnElement} by the value of an extension
 * attribute, e.g. attribute "type" with value "dataMapper" on a serviceTask.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BpmnTypeAttribute {

  String attribute();

  String value();
}
