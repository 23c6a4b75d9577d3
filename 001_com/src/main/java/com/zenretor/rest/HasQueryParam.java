/*
 * Runtime-retained annotation that names a query parameter through its required value.
 */
package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HasQueryParam {
  String value();
}
