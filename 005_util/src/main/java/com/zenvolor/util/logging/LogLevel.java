package com.zenvolor.util.logging;

/**
 * This enumeration provides the different log levels to separate logging event
 * with different severity
 * 
 * 
 */
public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR, FATAL, EVENT, NONE
}
