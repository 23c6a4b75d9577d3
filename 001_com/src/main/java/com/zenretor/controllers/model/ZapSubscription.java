package com.zenretor.controllers.model;

/**
 * Body Zapier sends to subscribe and unsubscribe a REST hook; target_url is where the triggers are
 * posted to.
 */
public class ZapSubscription {

  protected String target_url;

  public String getTargetUrl() {
    return target_url;
  }
}
