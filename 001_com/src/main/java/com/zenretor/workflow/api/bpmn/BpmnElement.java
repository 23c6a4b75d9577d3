package com.zenretor.workflow.api.bpmn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The local name of the BPMN element a class is read from and written to, e.g. "serviceTask".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BpmnElement {

  String value();
}
