/*
 * Sends one ActivityInstanceStarted through StreamMapper and then through MongoMapper, and each
 * time reads it back as the base type ExecutionEvent, so the written type name is what picks the
 * subclass. A shared helper compares the class, both ids and the time one field at a time instead
 * of comparing the two events whole.
 */
package com.zenretor.product.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.product.engine.events.ActivityInstanceStarted;
import com.zenretor.product.engine.events.ExecutionEvent;
import com.mongodb.BasicDBObject;

import java.util.Date;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

/**
 * An execution event goes to JSON text and to a Mongo document with its type name, and is read
 * back as the same subclass with the same ids and time.
 */
class MappersTest {

  @Test
  void writesAndReadsBackAPolymorphicEvent() {
    // Fresh ObjectIds make the ids differ on each run, and the time carries 250 milliseconds, so
    // losing the milliseconds on either path would fail the time check.
    ExecutionEvent event = new ActivityInstanceStarted()
      .id(new ObjectId())
      .caseId(new ObjectId())
      .time(new LocalDateTime(2024, 5, 17, 9, 30, 15, 250));

    StreamMapper streamMapper = new StreamMapper();
    String json = streamMapper.write(event);
    assertTrue(json.contains("\"type\":\"activityInstanceStarted\""), json);
    // Reading into ExecutionEvent.class rather than the subclass shows that the "type" property
    // alone brings back ActivityInstanceStarted.
    assertEqual(event, streamMapper.readString(json, ExecutionEvent.class));

    MongoMapper mongoMapper = new MongoMapper();
    BasicDBObject dbEvent = (BasicDBObject) mongoMapper.write(event);
    assertEquals("activityInstanceStarted", dbEvent.get("type"));
    // The event id is stored under Mongo's "_id" key, not under "id".
    assertEquals(event.getId(), dbEvent.get("_id"));
    // The Joda LocalDateTime is stored as a java.util.Date, and the read below must turn it back
    // into the same LocalDateTime.
    assertTrue(dbEvent.get("time") instanceof Date);
    assertEqual(event, mongoMapper.read(dbEvent, ExecutionEvent.class));
  }

  private static void assertEqual(ExecutionEvent expected, ExecutionEvent actual) {
    assertEquals(ActivityInstanceStarted.class, actual.getClass());
    assertEquals(expected.getId(), actual.getId());
    assertEquals(expected.getCaseId(), actual.getCaseId());
    assertEquals(expected.getTime(), actual.getTime());
  }
}
