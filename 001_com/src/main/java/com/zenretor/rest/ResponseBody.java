package com.zenretor.rest;

/** declares what class the json body will de-serialize to */
public @interface ResponseBody {
  Class<?> value();
};
