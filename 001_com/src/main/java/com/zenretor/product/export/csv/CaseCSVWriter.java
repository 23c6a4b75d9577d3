/*
 * Turns case summaries into CSV text: four fixed columns (case name, status, open-task total,
 * completed-task total) are followed by one column for each writable case column.
 * writeHeaderContent has to run first. It resets state through init(), stores the export context,
 * builds the cell processors and records which column ids are included. writeBodyContent refuses
 * to run without those processors. Each row joins the fixed values to the summary's values whose
 * column id was recorded, and SuperCSV applies the processors to them by position. IOExceptions
 * from the CSV writer are rethrown as CsvExportException.
 */
package com.zenretor.product.export.csv;

import com.zenretor.controllers.model.CaseSummary;
import com.zenretor.controllers.model.CaseValue;
import com.zenretor.controllers.model.TaskGroup;
import com.zenretor.model.CaseColumn;
import com.zenretor.product.export.csv.writers.AbstractCSVWriter;
import com.zenretor.util.I18nUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.StrNotNullOrEmpty;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class CaseCSVWriter extends AbstractCSVWriter<CaseColumn, CaseSummary> {

    public CaseCSVWriter() {
        super(CaseColumn.class, CaseSummary.class);
    }

    @Override
    protected void writeHeaderContent(List<CaseColumn> columns, CsvExportContext exportContext) {
        init();
        // The context has to be stored before createProcessors, because the factory passes it into
        // the file and user formatters it builds.
        this.exportContext = exportContext;
        
        processors = createProcessors(columns);
        writeCaseHeader(columns);
        try {
            csvWriter.flush();
        } catch (IOException e) {
            throw new CsvExportException("Couldn't flush CSV to string writer.", e);
        }
    }

    /**
     * The first four processors match the four fixed header cells: the name may be null, the
     * status must be non-empty, and the two counts turn null into 0. Columns pass through the same
     * canWriteColumn filter as the header, so there are as many processors as header cells.
     */
    private CellProcessor[] createProcessors(List<CaseColumn> columns) {
        List<CellProcessor> processors = new LinkedList<>();

        processors.add(new Optional());
        processors.add(new StrNotNullOrEmpty());
        processors.add(new ConvertNullTo(0));
        processors.add(new ConvertNullTo(0));

        if (columns != null) {
            processors.addAll(columns.stream()
                    .filter(this::canWriteColumn)
                    .map(column -> ZenretorCellProcessorFactory.create(column.binding.getType(), exportContext))
                    .collect(Collectors.toList()));
        }

        return processors.toArray(new CellProcessor[processors.size()]);
    }
    
    private void writeCaseHeader(List<CaseColumn> columns) {
        List<String> header = new ArrayList<>();
        header.add(I18nUtil.i18n("Case"));
        header.add(I18nUtil.i18n("Status"));
        header.add(I18nUtil.i18n("Open tasks"));
        header.add(I18nUtil.i18n("Completed tasks"));
        
        if (columns != null) {
            header.addAll(columns.stream()
                    .filter(this::canWriteColumn)
                    .map(CaseColumn::getName)
                    .collect(Collectors.toList()));
            
            // These ids decide which CaseValues createDynamicCaseValues keeps. When columns is
            // null, includedColumns keeps whatever init() left in it.
            includedColumns = columns.stream()
                    .filter(this::canWriteColumn)
                    .map(CaseColumn::getId)
                    .collect(Collectors.toSet());
        }
        try {
            csvWriter.writeHeader(header.toArray(new String[header.size()]));
        } catch (IOException e) {
            throw new CsvExportException("Couldn't write CSV header.", e);
        }
    }

    
    @Override
    protected void writeBodyContent(List<CaseSummary> caseSummaries, CsvExportContext exportContext) {
        // A null processors field means writeHeaderContent has not run since this writer was
        // created.
        if (processors == null) {
            throw new CsvExportException("Couldn't write CSV values, the header is missing.");
        }
        
        // An empty list writes nothing and skips the flush.
        if (!caseSummaries.isEmpty()) {
            caseSummaries.forEach(this::writeCaseValues);
            try {
                csvWriter.flush();
            } catch (IOException e) {
                throw new CsvExportException("Couldn't flush CSV to string writer.", e);
            }
        }
    }

    /**
     * The values have to line up with the processors position by position: four fixed cells first,
     * then the dynamic values in the order the summary holds them.
     */
    private void writeCaseValues(CaseSummary caseSummary) {
        List<Object> values = createStaticCaseValues(caseSummary);
        values.addAll(createDynamicCaseValues(caseSummary));    
        try {
            csvWriter.write(values, processors);
        } catch (IOException e) {
            throw new CsvExportException("Couldn't write CSV row.", e);
        }
    }
    
    private List<Object> createStaticCaseValues(CaseSummary caseSummary) {
        List<Object> values = new ArrayList<>();
        values.add(caseSummary.getName());
        // A null closed flag means OPEN. Otherwise a canceled flag of TRUE gives CANCELED, and
        // false or null gives CLOSED.
        if (caseSummary.isClosed() == null) {
            values.add(I18nUtil.i18n("OPEN"));
        } else {
            if (Boolean.TRUE.equals(caseSummary.isCanceled())) {
                values.add(I18nUtil.i18n("CANCELED"));
            } else {
                values.add(I18nUtil.i18n("CLOSED"));
            }
        }
        values.add(serializeSize(caseSummary.tasksOpen));
        values.add(serializeSize(caseSummary.tasksCompleted));
        return values;
    }
    
    private List<Object> createDynamicCaseValues(CaseSummary caseSummary) {
        if (caseSummary.getValues() != null) {
            return caseSummary.getValues().stream()
            .filter(this::canWriteColumn)
            .map(value -> value.getValue())
            .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
    
    /**
     * Sums the counts of all task groups and skips null counts; a null collection gives 0. For
     * example, counts 3, null and 2 give 5.
     */
    private long serializeSize(Collection<TaskGroup> tasks) {
        return tasks == null ? 0 :
                tasks.stream()
                .map(task -> task.count)
                .filter(count -> count != null)
                .reduce(0L, (count1, count2) -> count1 + count2);
                
    }

    /**
     * Keeps only values whose column id was recorded while the header was written. It is false for
     * every value when no ids were recorded.
     */
    private boolean canWriteColumn(CaseValue value) {
        return value.getColumnId() != null && includedColumns != null && includedColumns.contains(value.getColumnId());
    }

    /**
     * A column is writable only when it has a binding with a type and that type's class is not in
     * excludeTypes.
     */
    private boolean canWriteColumn(CaseColumn column) {
        if (column.binding == null || column.binding.getType() == null) {
            return false;
        }
        return excludeTypes == null || !excludeTypes.contains(column.binding.getType().getClass());
    }
}
