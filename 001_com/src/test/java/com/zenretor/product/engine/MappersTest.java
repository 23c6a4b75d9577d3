package com.zenretor.product.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenretor.controllers.model.CaseValue;
import com.zenretor.workflow.api.types.DateType;
import com.mongodb.BasicDBObject;

import java.util.Date;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

/**
 * A case value holds a polymorphic data type (stored with its type name), an ObjectId and a date
 * value that only its data type tells how to read. It goes to JSON text and to a Mongo document
 * and comes back equal.
 */
class MappersTest {

  @Test
  void writesAndReadsBackAPolymorphicValue() {
    CaseValue caseValue = new CaseValue()
      .name("due")
      .type(DateType.DATETIME)
      .value(new LocalDateTime(2024, 5, 17, 9, 30))
      .variableId(new ObjectId());

    StreamMapper streamMapper = new StreamMapper();
    String json = streamMapper.write(caseValue);
    assertTrue(json.contains("\"type\":{\"type\":\"date\""), json);
    assertEqual(caseValue, streamMapper.readString(json, CaseValue.class));

    MongoMapper mongoMapper = new MongoMapper();
    BasicDBObject dbCaseValue = (BasicDBObject) mongoMapper.write(caseValue);
    assertEquals("date", ((BasicDBObject) dbCaseValue.get("type")).get("type"));
    assertTrue(dbCaseValue.get("value") instanceof Date);
    assertEquals(caseValue.variableId, dbCaseValue.get("variableId"));
    assertEqual(caseValue, mongoMapper.read(dbCaseValue, CaseValue.class));
  }

  private static void assertEqual(CaseValue expected, CaseValue actual) {
    assertEquals(expected.name, actual.name);
    assertTrue(((DateType) actual.type).isDateTime());
    assertEquals(expected.value, actual.value);
    assertEquals(expected.variableId, actual.variableId);
  }
}
