/*
 * Converts a Joda LocalDateTime into a DateTime in Joda's default time zone, so the next processor
 * receives a DateTime. A null value or any other type fails the cell.
 */
package com.zenretor.product.export.csv.processors;

import org.joda.time.LocalDateTime;
import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

public class TimeZoneSetter extends CellProcessorAdaptor {

    public TimeZoneSetter() {
        super();
    }

    public TimeZoneSetter(CellProcessor next) {
        super(next);
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        validateInputNotNull(value, context);
        if (value instanceof LocalDateTime) {
            return (T) next.execute(((LocalDateTime) value).toDateTime(), context);
        } else {
            throw new SuperCsvCellProcessorException("The value is not an instance of LocalDateTime: " + value.getClass().getName(), context, this);            
        }
    }
}
