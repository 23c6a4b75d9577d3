package com.zenretor.product.export.csv.writers;

import com.zenretor.product.export.csv.CsvExportContext;

import java.util.List;

/**
 * Header must be written before body; the body relies on processors built during the header
 * export.
 */
public interface CSVWriter {

    /**
     * Sets the CSV format style.
     * Possible formats are {@link AbstractCSVWriter#CSV_FORMAT_STANDARD}, {@link AbstractCSVWriter#CSV_FORMAT_TAB}, {@link AbstractCSVWriter#CSV_FORMAT_EXCEL}, {@link AbstractCSVWriter#CSV_FORMAT_EXCEL_NORTH_EUROPE}
     * @param format see {@link AbstractCSVWriter#CSV_FORMAT_EXCEL}
     * @return the writer itself
     */
    CSVWriter csvFormat(String format);

    /**
     * Excludes CSV processing of the given given type.
     * @param typeClass class of the excluded type, extending {@link DataType}
     * @return the writer itself
     */
    CSVWriter excludeType(Class typeClass);

    /**
     * Writes the header of the handed over list of elements.
     * @param elements
     */
    void writeHeader(List elements);

    /**
     * {@link AbstractCSVWriter#writeHeader(java.util.List)}
     * @param elements {@link AbstractCSVWriter#writeHeader(java.util.List)}
     * @param exportContext
     */
    void writeHeader(List elements, CsvExportContext exportContext);

    /**
     * Writes the body of the handed over list of elements.
     * {@link AbstractCSVWriter#writeHeader(java.util.List)}
     * @param elements
     */
    void writeBody(List elements);

    /**
     * {@link AbstractCSVWriter#writeHeader(java.util.List)}
     * @param elements  {@link AbstractCSVWriter#writeHeader(java.util.List)}
     * @param exportContext
     */
    void writeBody(List elements, CsvExportContext exportContext);
}
