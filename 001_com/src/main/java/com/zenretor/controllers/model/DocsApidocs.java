/*
 * Root documentation object. It holds version strings, base and resource paths and info, all set
 * through chainable setters, plus a list of APIs and a map of models named by string.
 */
package com.zenretor.controllers.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocsApidocs {
  public String apiVersion;
  public String swaggerVersion;
  public String basePath;
  public String resourcePath;
  public DocsInfo info;

  public DocsApidocs apiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
    return this;
  }

  public DocsApidocs swaggerVersion(String swaggerVersion) {
    this.swaggerVersion = swaggerVersion;
    return this;
  }

  public DocsApidocs basePath(String basePath) {
    this.basePath = basePath;
    return this;
  }

  public DocsApidocs resourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
    return this;
  }

  public DocsApidocs info(DocsInfo info) {
    this.info = info;
    return this;
  }

  public List<DocsApi> apis = new ArrayList<>();

  /**
   * LinkedHashMap keeps models in insertion order, so output order follows the order in which they
   * were added.
   */
  public Map<String, DocsModel> models = new LinkedHashMap<>();
}
