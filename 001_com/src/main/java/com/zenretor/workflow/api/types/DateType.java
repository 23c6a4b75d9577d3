/*
 * Data type for dates, date-times and times, where the kind string is its only state, read from
 * and written to a kind attribute in BPMN. The three constants are shared instances, one per kind.
 * The value type is LocalDateTime whatever the kind, so readBpmnValue reads a date attribute for
 * each of them.
 */
package com.zenretor.workflow.api.types;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;

/**
 * A date, a date with time or a time of day, told apart by the stored kind "date", "datetime" or
 * "time". Values are LocalDateTimes in every kind.
 */
@TypeName("date")
public class DateType extends DataType {

  public static final String KIND_DATE = "date";
  public static final String KIND_DATETIME = "datetime";
  public static final String KIND_TIME = "time";

  public static final DateType DATE = new DateType(KIND_DATE);
  public static final DateType DATETIME = new DateType(KIND_DATETIME);
  public static final DateType TIME = new DateType(KIND_TIME);

  protected String kind;

  /**
   * Leaves kind null, so isDate, isDateTime and isTime all return false until readBpmn sets it.
   */
  public DateType() {
  }

  protected DateType(String kind) {
    this.kind = kind;
  }

  public boolean isDate() {
    return KIND_DATE.equals(kind);
  }

  public boolean isDateTime() {
    return KIND_DATETIME.equals(kind);
  }

  public boolean isTime() {
    return KIND_TIME.equals(kind);
  }

  @Override
  public Type getValueType() {
    return LocalDateTime.class;
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    kind = r.readStringAttributeZenretor("kind");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeStringAttributeZenretor("kind", kind);
  }
}
