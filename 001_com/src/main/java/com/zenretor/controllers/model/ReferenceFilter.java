/*
 * Holds paging and search parameters: an offset and page size, a query string q, a parent and a
 * pathTo value. Every field is boxed or a string, so each stays null when not set, and every
 * setter returns this.
 */
package com.zenretor.controllers.model;

public class ReferenceFilter {

  public Long offset;
  public Long pagesize;
  public String q;
  public String parent;
  public String pathTo;
  
  public ReferenceFilter offset(Long offset) {
    this.offset = offset;
    return this;
  }

  public ReferenceFilter pagesize(Long pagesize) {
    this.pagesize = pagesize;
    return this;
  }

  public ReferenceFilter q(String q) {
    this.q = q;
    return this;
  }

  public ReferenceFilter parent(String parent) {
    this.parent = parent;
    return this;
  }

  public ReferenceFilter pathTo(String pathTo) {
    this.pathTo = pathTo;
    return this;
  }
}
