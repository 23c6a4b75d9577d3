package com.zenretor.product.export.csv.writers;

import com.zenretor.product.export.csv.CsvExportContext;
import com.zenretor.product.export.csv.CsvExportException;
import com.zenretor.product.export.csv.ZenretorCellProcessorFactory;
import com.zenretor.product.report.ReportColumnImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * Writes report columns as a header and lists of row values as the body, dropping columns whose
 * data type is excluded or missing.
 */
public class ReportCSVWriter extends AbstractCSVWriter {

    /**
     * Counter and excluded ids are never reset, so a second header export on one instance shifts
     * ids past the first column set.
     */
    private int columnIdCounter = 0;
    private List<Integer> excludedColumnIds = new ArrayList<>();

    public ReportCSVWriter() {
        super(new Class[]{ReportColumnImpl.class, ArrayList.class});
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void writeHeaderContent(List headers, CsvExportContext exportContext) {
        List<ReportColumnImpl> columns = headers;
        // Initialize the exporter
        init();

        // Determine elements that cannot be exported
        initWritableColumns(columns);

        // Set export context
        this.exportContext = exportContext;

        // Create a cell processor for each column
        processors = createProcessors(columns);

        // Write the header of the CSV
        writeHeaderLine(columns);
        try {
            // assures all data is written to the stringWriter
            this.csvWriter.flush();
        } catch (IOException e) {
            throw new CsvExportException("Couldn't flush CSV to string writer.", e);
        }
    }

    private void initWritableColumns(List<ReportColumnImpl> columns) {
        columns.forEach(this::initWritableColumns);
    }

    private void initWritableColumns(ReportColumnImpl column) {
        // Columns with a null data type are not recorded here, yet canWriteColumn also hides them
        // from header and processors, so body rows keep a value for them.
        if (column.getDataType() != null && excludeTypes != null && excludeTypes.contains(column.getDataType().getClass())) {
            excludedColumnIds.add(columnIdCounter);
        }
        columnIdCounter++;
    }

    private CellProcessor[] createProcessors(List<ReportColumnImpl> columns) {
        List<CellProcessor> processors = new LinkedList<>();
        if (columns != null) {
            processors.addAll(columns.stream()
                    .filter(this::canWriteColumn)
                    .map(column -> ZenretorCellProcessorFactory.create(column.getDataType(), exportContext))
                    .collect(Collectors.toList()));
        }
        return processors.toArray(new CellProcessor[processors.size()]);
    }

    private void writeHeaderLine(List<ReportColumnImpl> headers) {
        List<String> strings = headers.stream()
                .filter(this::canWriteColumn)
                .map(ReportColumnImpl::getName)
                .collect(Collectors.toList());
        try {
            this.csvWriter.writeHeader(strings.toArray(new String[strings.size()]));
        } catch (IOException e) {
            throw new CsvExportException("Couldn't write CSV header.", e);
        }
    }

    private boolean canWriteColumn(ReportColumnImpl column) {
        // Header and processors share this filter, keeping header width equal to the processor
        // count.
        return column.getDataType() != null && (excludeTypes == null || !excludeTypes.contains(column.getDataType().getClass()));
    }

    @Override
    protected void writeBodyContent(List elementsToWrite, CsvExportContext exportContext) {
        List<List<Object>> rows = elementsToWrite;
        // Without a prior header export there are no processors and the body cannot be formatted.
        if (processors == null) {
            throw new CsvExportException("Couldn't write CSV values, the header is missing.");
        }
        if (!rows.isEmpty()) {
            // Write values to the CSV writer
            rows.forEach(this::writeValues);

            try {
                // assures all data is written to the stringWriter
                this.csvWriter.flush();
            } catch (IOException e) {
                throw new CsvExportException("Couldn't flush CSV to writer.", e);
            }
        }
    }

    private void writeValues(List<Object> rowContents) {
        // Filters by position; each written row must end up with exactly as many values as there
        // are processors.
        List<Object> writableColumns = new ArrayList<>();
        for (int i = 0; i < rowContents.size(); i++) {
            if (canWriteColumn(i)) {
                writableColumns.add(rowContents.get(i));
            }
        }
        try {
            this.csvWriter.write(writableColumns, processors);
        } catch (IOException e) {
            throw new CsvExportException("Couldn't write CSV row.", e);
        }
    }

    private boolean canWriteColumn(Integer columnId) {
        return !excludedColumnIds.contains(columnId);
    }

}
