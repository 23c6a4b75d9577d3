package com.zenretor.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Outgoing http connections come from one shared pool.
 */
public class ConnectionUtil {

  private static final HttpClient HTTP_CLIENT = HttpClientBuilder.create()
    .setConnectionManager(new PoolingHttpClientConnectionManager())
    .useSystemProperties()
    .build();

  /**
   * A new executor on the pooled client each time, because an executor keeps the credentials set
   * on it with auth(...).
   */
  public static Executor getExecutor() {
    return Executor.newInstance(HTTP_CLIENT);
  }
}
