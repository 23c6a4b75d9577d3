package com.zenretor.workflow.impl.data.types;

import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.impl.data.AbstractDataType;
import com.zenretor.workflow.impl.template.Hints;

import org.joda.time.LocalDateTime;

/**
 * Dates, date-times and times of day, all kept as LocalDateTime. As text they show the part their
 * kind stands for, e.g. "2017-03-25", "2017-03-25 22:30" or "22:30".
 */
public class DateTypeImpl extends AbstractDataType<DateType> {

  public DateTypeImpl() {
    super(DateType.DATE);
  }

  public DateTypeImpl(DateType dateType) {
    super(dateType);
  }

  @Override
  public String convertInternalToText(Object value, Hints hints) {
    if (!(value instanceof LocalDateTime)) {
      return super.convertInternalToText(value, hints);
    }
    LocalDateTime dateTime = (LocalDateTime) value;
    if (type != null && type.isTime()) {
      return dateTime.toString("HH:mm");
    }
    if (type != null && type.isDateTime()) {
      return dateTime.toString("yyyy-MM-dd HH:mm");
    }
    return dateTime.toString("yyyy-MM-dd");
  }

  @Override
  public boolean isStatic() {
    return true;
  }
}
