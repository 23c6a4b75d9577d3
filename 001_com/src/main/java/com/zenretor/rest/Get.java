/*
 * Runtime route annotation; HttpRouter.getRoutes requires either value or urls, never both.
 */
package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Get {

  String value() default "";
  String[] urls() default {};

}
