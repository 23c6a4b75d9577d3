/*
 * Contract for a single schema migration step that the migrator filters, orders and runs.
 */
package com.zenretor.db.migration;

import com.mongodb.DB;

public interface Migration {

  void execute(DB source) throws Exception;

  boolean runAlways();

  int getVersion();
  
  boolean enabled();

  String getId();

  MigrationDescriptor.SystemMode getSystemMode();
}
