/*
 * Constant document field names for log entries. Several are abbreviated in storage, such as "sc"
 * for the status code and "dtot", "dreq" and "dstr" for the durations, so queries must use these
 * constants rather than readable names.
 */
package com.zenretor.product.db.stores;

public interface LogFields {

  String _ID = "_id";
  
  String ORGANIZATION_ID = "organizationId";
  String CASE_ID = "caseId";
  
  String METHOD = "method";
  String PATH = "path";
  String LEVEL = "level";
  String STATUS_CODE = "sc";
  String ERROR = "error";
  String DURATION = "dtot";
  String DURATION_REQUEST = "dreq";
  String DURATION_STREAMING = "dstr";
  String TIME = "time";
  
  // workflow instance
  String PROCESS_ID = "pr";
  String PROCESS_INSTANCE_ID = "pid";
  
  // user
  String USER_ID = "u";
  
  // thread
  String THREAD = "thread";
  
  // log messages
  String LOGS = "logs";
}
