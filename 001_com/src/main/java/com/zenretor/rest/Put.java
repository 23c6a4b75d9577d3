package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Put {

  /**
   * Set either value or urls but not both; HttpRouter.getRoutes throws otherwise.
   */
  String value() default "";
  String[] urls() default {};

}
