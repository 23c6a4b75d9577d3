/*
 * String keys for a scope instance's start, end, end state and duration.
 */
package com.zenretor.mongo;

interface ScopeInstanceFields {
  String START = "start";
  String END = "end";
  String END_STATE = "endState";
  String DURATION = "duration";
}
