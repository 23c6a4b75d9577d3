/*
 * Holds one enumeration item for JSON exchange, with an id and title that can be read and
 * replaced; JSON properties other than these are skipped rather than failing.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.json.AbstractExchangeObject;

/**
 * One item of an enumeration: its id and the title shown to users.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmEnumerationItemExchange extends AbstractExchangeObject {

  private String id = null;
  private String title = null;

  /**
   * Leaves id and title null until the setters fill them, as Jackson needs when it reads the
   * object.
   */
  public BdmEnumerationItemExchange() {}

  public BdmEnumerationItemExchange(String id, String title) {
    this.id = id;
    this.title = title;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
