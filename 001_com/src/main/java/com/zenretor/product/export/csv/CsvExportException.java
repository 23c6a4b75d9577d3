/*
 * Unchecked exception for CSV export failures, optionally wrapping the IOException or other cause.
 */
package com.zenretor.product.export.csv;

public class CsvExportException extends RuntimeException {
    
    public CsvExportException(String message) {
        super(message);
    }
    
    public CsvExportException(String message, Throwable t) {
        super(message, t);
    }
}
