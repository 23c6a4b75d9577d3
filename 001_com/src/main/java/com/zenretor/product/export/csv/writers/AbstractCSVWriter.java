/*
 * Abstract base for CSV writers that collect header and body rows as text in memory, with H and B
 * as the element types of the header and body lists. A format name chosen through csvFormat sets
 * the Super CSV preference and whether a byte order mark is written. init then opens a fresh
 * buffer and list writer with those settings. The public writeHeader and writeBody calls validate
 * the list against the constructor's export types before handing it to the subclass, and toString
 * returns what has been written so far.
 */
package com.zenretor.product.export.csv.writers;

import com.zenretor.product.export.csv.CsvExportContext;
import com.zenretor.workflow.api.types.DataType;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public abstract class AbstractCSVWriter<H, B> implements CSVWriter {

    public static final String CSV_FORMAT_TAB = "tab";
    public static final String CSV_FORMAT_EXCEL = "excel";
    public static final String CSV_FORMAT_EXCEL_NORTH_EUROPE = "excel_north_europe";
    public static final String CSV_FORMAT_STANDARD = "standard";
    public static final String BOM = "\uFEFF";

    /**
     * Read only in init, so a format chosen after init does not add or remove the mark in the
     * current buffer.
     */
    private boolean useBOM = false;

    protected StringWriter stringWriter;
    protected CsvListWriter csvWriter;
    protected CsvExportContext exportContext;
    protected CellProcessor[] processors;
    protected Set<String> includedColumns;
    protected Set<Class> excludeTypes;
    /**
     * Like useBOM, applied only when init builds csvWriter, so it must be set before init to
     * affect output.
     */
    protected CsvPreference csvFormat = CsvPreference.STANDARD_PREFERENCE;


    protected Class<?>[] exportClassTypes;

    /**
     * Called with no arguments this yields an empty array, not null, so every later list fails the
     * type check with IllegalArgumentException instead of IllegalStateException.
     */
    public AbstractCSVWriter(Class... exportClassTypes) {
        this.exportClassTypes = exportClassTypes;
    }

    /**
     * Called at the beginning of a header export.
     */
    protected void init() {
        this.processors = null;
        this.includedColumns = null;
        this.exportContext = null;

        this.stringWriter = new StringWriter();
        if (useBOM) {
            stringWriter.write(BOM);
        }
        csvWriter = new CsvListWriter(stringWriter, csvFormat);
    }

    @Override
    public CSVWriter csvFormat(String format) {
        // A null format keeps the current preference and BOM setting, while any unrecognised name
        // falls to the default branch and resets both to standard with no mark.
        if (format != null) {
            switch (format) {
                case CSV_FORMAT_TAB:
                    this.csvFormat = CsvPreference.TAB_PREFERENCE;
                    useBOM = false;
                    break;
                case CSV_FORMAT_EXCEL:
                    this.csvFormat = CsvPreference.EXCEL_PREFERENCE;
                    useBOM = true;
                    break;
                case CSV_FORMAT_EXCEL_NORTH_EUROPE:
                    this.csvFormat = CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE;
                    useBOM = true;
                    break;
                default:
                    this.csvFormat = CsvPreference.STANDARD_PREFERENCE;
                    useBOM = false;
                    break;
            }
        }
        return this;
    }

    @Override
    public CSVWriter excludeType(Class typeClass) {
        // Rejects any class that is not DataType or a subtype; a null argument makes
        // isAssignableFrom throw NullPointerException.
        if (!DataType.class.isAssignableFrom(typeClass)) {
            throw new IllegalArgumentException("Given class type '' does not extend " + DataType.class.getName());
        }
        if (excludeTypes == null) {
            this.excludeTypes = new HashSet<>();
        }
        this.excludeTypes.add(typeClass);
        return this;
    }

    @Override
    public void writeHeader(List headers) {
        checkPreRequisites(headers);
        // The header path passes a null context to the subclass.
        writeHeader(headers, null);
    }

    @Override
    public void writeHeader(List headers, CsvExportContext exportContext) {
        checkPreRequisites(headers);
        writeHeaderContent(headers, exportContext);
    }

    protected abstract void writeHeaderContent(List<H> headers, CsvExportContext exportContext);

    @Override
    public void writeBody(List elements) {
        checkPreRequisites(elements);
        // The body path passes a new empty context, unlike the header overload.
        writeBody(elements, new CsvExportContext());
    }

    @Override
    public void writeBody(List elements, CsvExportContext exportContext) {
        checkPreRequisites(elements);
        writeBodyContent(elements, exportContext);
    }

    protected abstract void writeBodyContent(List<B> elements, CsvExportContext exportContext);

    private void checkPreRequisites(List elements) {
        // Checks run in this order, so a writer without export types fails before the list is
        // looked at.
        if (exportClassTypes == null) {
            throw new IllegalStateException("Class " + this.getClass().getName() + " has no export types defined");
        }
        if (elements == null || elements.isEmpty()) {
            throw new UnsupportedOperationException("Handed over an empty list!");
        } else if (!isClassTypeSupported(elements)) {
            throw new IllegalArgumentException("Elements in list are not matching the supported export types '" + Arrays.toString(exportClassTypes) + "'");
        }
    }

    /**
     * Only the first element is inspected, and the test passes when that element's class is the
     * same as or a subtype of an export type.
     */
    private boolean isClassTypeSupported(List elements) {
        for (Class<?> exportClassType : exportClassTypes) {
            // TODO: Check for all list entries if one entry is not matching?
            if (exportClassType.isAssignableFrom(elements.get(0).getClass())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Before init this returns an empty string rather than null.
        return stringWriter != null ? stringWriter.toString() : "";
    }

}
