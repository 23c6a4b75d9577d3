package com.mongodb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the logger of database calls, shared by the collection wrapper and the file system, so
 * that all database traffic can be switched on under one name.
 */
public class LoggingDBCollection {

  public static final Logger dbLogger = LoggerFactory.getLogger("db."+LoggingDBCollection.class.getName());
}
