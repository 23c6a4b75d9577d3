package com.zenretor.rest;

public interface Sensitive {
  
  /** removes all fields that should not be communicated
   * throughout the network */
  void removeSensitiveInfo();

}
