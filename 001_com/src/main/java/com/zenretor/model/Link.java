package com.zenretor.model;

/**
 * A link shown with an event, for example to a file uploaded to a cloud drive.
 */
public class Link {

  public String name;
  public String url;
  public String contentType;

  public Link() {
  }

  public Link(String name, String url) {
    this.name = name;
    this.url = url;
  }

  public Link(String name, String url, String contentType) {
    this(name, url);
    this.contentType = contentType;
  }

  public Link name(String name) {
    this.name = name;
    return this;
  }

  public Link url(String url) {
    this.url = url;
    return this;
  }
}
