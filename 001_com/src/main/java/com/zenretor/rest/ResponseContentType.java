package com.zenretor.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** declares the content type the stream responded in */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseContentType {
  /** example values could be application/pdf or application/zip */
  String value();
};
