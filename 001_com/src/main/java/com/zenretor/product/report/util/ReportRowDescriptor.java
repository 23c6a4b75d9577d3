/*
 * Gives each report column a zero-based index in the order it is added and looks that index up
 * later; getCounter reports how many additions have been made.
 */
package com.zenretor.product.report.util;

import com.zenretor.product.report.ReportColumnImpl;

import java.util.HashMap;
import java.util.Map;

public class ReportRowDescriptor {

    private int counter;
    private Map<ReportColumnImpl, Integer> columnDefinitions = new HashMap<>();

    public ReportRowDescriptor() {
        this.counter = 0;
    }

    public ReportRowDescriptor addColumnDefinition(ReportColumnImpl property) {
        // Keys use the column's equals/hashCode, so adding an equal column again replaces its
        // index with the newer one while counter still advances.
        columnDefinitions.put(property, counter);
        counter++;
        return this;
    }

    public int getColumnIdForProperty(ReportColumnImpl property) {
        // Checking first avoids unboxing a missing (null) Integer into int, which would throw
        // NullPointerException.
        if (columnDefinitions.containsKey(property)) {
            return columnDefinitions.get(property);
        } else {
            // should never happen
            throw new IllegalArgumentException("No column definition could be found for given key");
        }
    }

    public Map<ReportColumnImpl, Integer> getColumnDefinitions() {
        return columnDefinitions;
    }

    public int getCounter() {
        return counter;
    }
}
