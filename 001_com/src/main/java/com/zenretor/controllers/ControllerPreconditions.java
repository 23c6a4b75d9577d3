package com.zenretor.controllers;

import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.exceptions.NotFoundException;

import javax.annotation.Nullable;

public class ControllerPreconditions {

  // HTTP 404 if the reference is null
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NotFoundException();
    }
    return reference;
  }
  
  // HTTP 400 if the expression is false
  public static void checkTrue(boolean expression, @Nullable Object errorMessage) {
    if (!expression) {
      // A null message becomes the text "null".
      throw new BadRequestException(String.valueOf(errorMessage));
    }
  }

}
