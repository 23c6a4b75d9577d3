/*
 * Holds a display name, which may be null, together with a plain mail address.
 */
package com.zenretor.mail;

public class NameAndAddress {
  public String name;
  public String address;
  
  public NameAndAddress(String name, String address) {
    this.name = name;
    this.address = address;
  }
}
