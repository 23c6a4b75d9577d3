// Stand-in for MongoDB, which can't be had here: serves mongo-java-server's in-memory backend over the wire protocol.
package com.zenretor.stubs;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Serves an in-memory MongoDB on 127.0.0.1, port 27017 unless the system property
 * {@code mongo.port} (or the first argument) names another; port 0 takes a free one.
 * The data lives as long as the process. It lacks {@code $week} in aggregations.
 */
public class MongoStandIn {

  private static final Logger log = LoggerFactory.getLogger(MongoStandIn.class);

  private final MongoServer server = new MongoServer(new MemoryBackend());

  /** Starts the server and returns the port it listens on. */
  public int start(int port) {
    server.bind("127.0.0.1", port);
    InetSocketAddress address = server.getLocalAddress();
    log.info("MongoDB stand-in listening on 127.0.0.1:{}", address.getPort());
    return address.getPort();
  }

  public void stop() {
    server.shutdownNow();
  }

  public static void main(String[] args) throws InterruptedException {
    String port = args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017");
    MongoStandIn standIn = new MongoStandIn();
    standIn.start(Integer.parseInt(port));
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    Thread.currentThread().join();
  }
}
