package com.zenretor.workflow.api.model;

import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;

import org.joda.time.LocalDateTime;

/**
 * A time a duration after the base, e.g. duration 2 with durationUnit "days". Stored data holds
 * the type name "after" and, in older jobs, this class name.
 */
@TypeName("after")
public class AfterRelativeTime extends RelativeTime {

  public static final String MINUTES = "minutes";
  public static final String HOURS = "hours";
  public static final String DAYS = "days";
  public static final String WEEKS = "weeks";
  public static final String MONTHS = "months";
  public static final String YEARS = "years";

  protected Integer duration;
  protected String durationUnit;

  public AfterRelativeTime() {
  }

  public AfterRelativeTime(Integer duration, String durationUnit) {
    this.duration = duration;
    this.durationUnit = durationUnit;
  }

  /** Adds the duration to the base; without a duration the base itself is returned. */
  @Override
  public LocalDateTime resolve(LocalDateTime base) {
    if (base == null || duration == null) {
      return base;
    }
    // the unit is matched in any letter case, singular or plural
    String unit = durationUnit != null ? durationUnit.toLowerCase() : "";
    if (!unit.endsWith("s")) {
      unit = unit + "s";
    }
    switch (unit) {
      case MINUTES: return base.plusMinutes(duration);
      case HOURS: return base.plusHours(duration);
      case DAYS: return base.plusDays(duration);
      case WEEKS: return base.plusWeeks(duration);
      case MONTHS: return base.plusMonths(duration);
      case YEARS: return base.plusYears(duration);
      default: throw new IllegalArgumentException("Unknown duration unit: " + durationUnit);
    }
  }

  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    duration = r.readIntegerAttributeZenretor("duration");
    durationUnit = r.readStringAttributeZenretor("durationUnit");
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.writeIntegerAttributeZenretor("duration", duration);
    w.writeStringAttributeZenretor("durationUnit", durationUnit);
  }
}
