/*
 * Document field names for stored log events, some in abbreviated form.
 */
package com.zenretor.product.db.stores;

public interface LogEventFields {

  String LEVEL = "level";
  String LOGGER_NAME = "ln";
  String MESSAGE = "msg";
  String TIME = "time";
}
