/*
 * A field-less class with one shared INSTANCE, to reuse wherever an empty object is needed.
 */
package com.zenretor.controllers.model;

public class EmptyObject {

  final public static EmptyObject INSTANCE = new EmptyObject();
  
}
