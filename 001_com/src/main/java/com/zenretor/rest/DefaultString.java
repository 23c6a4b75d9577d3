/*
 * Runtime-retained annotation that holds a required String default value.
 */
package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultString {
  String value();
}
