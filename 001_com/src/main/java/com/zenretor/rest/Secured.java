package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Secured {

  /**
   * the authorization required to access a REST Service.
   */
  Authorization value() default Authorization.USER;
  
  /**
   * checks if the license is still valid
   */
  boolean checkLicense() default true;

}
