package com.zenretor.workflow.api.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which a subtype is stored in the "type" field of polymorphic JSON and Mongo
 * documents. Stored data holds these names, so they must not change.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeName {

  String value();
}
