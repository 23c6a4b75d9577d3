/*
 * Outermost processor of every dynamic column. A null value is returned as null without calling
 * next, so cells with no value don't fail the formatters that reject null. A list has each element
 * run through next and the results joined with commas. Anything else goes to next directly.
 */
package com.zenretor.product.export.csv.processors;

import java.util.List;
import java.util.stream.Collectors;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.util.CsvContext;

public class OptionalListFormatter extends CellProcessorAdaptor {

    public OptionalListFormatter() {
        super();
    }

    public OptionalListFormatter(CellProcessor next) {
        super(next);
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        if (value == null) {
            return null;
        }
        
        // For example, ids a and b that next maps to "A" and "B" give "A,B". An empty list gives
        // an empty string.
        if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            return (T) items
                    .stream()
                    .map(item -> (T) next.execute(item, context))
                    .map(this::mapValue)
                    .collect(Collectors.joining(","));
        }

        return (T) next.execute(value, context);
    }
    
    private String mapValue(Object value) {
        // An element that next returns as null is written as the text null.
        if (value == null) {
            return "null";
        }
        return String.valueOf(value);
    }
}
