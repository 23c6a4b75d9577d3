/*
 * The HTTP verbs; HttpRouter keys its per-verb routers by these values.
 */
package com.zenretor.rest;

public enum HttpMethod {
  GET,
  POST,
  PUT,
  DELETE,
  HEAD,
  PATCH
}
