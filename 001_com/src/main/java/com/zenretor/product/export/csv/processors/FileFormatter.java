/*
 * Writes a file id cell as the file's name, looked up through CsvExportContext. When there is no
 * context or the lookup finds nothing, it writes the id's hex string. The value has to be a
 * non-null ObjectId, or the cell fails.
 */
package com.zenretor.product.export.csv.processors;

import com.zenretor.controllers.model.File;
import com.zenretor.product.export.csv.CsvExportContext;

import org.bson.types.ObjectId;
import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

public class FileFormatter extends CellProcessorAdaptor {

    private CsvExportContext exportContext;

    public FileFormatter(CsvExportContext exportContext) {
        super();
        this.exportContext = exportContext;
    }

    public FileFormatter(CsvExportContext exportContext, CellProcessor next) {
        super(next);
        this.exportContext = exportContext;
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        validateInputNotNull(value, context);

        if (! (value instanceof ObjectId)) {
            throw new SuperCsvCellProcessorException("The value is not an ObjectId: " + value, context, this);
        }

        ObjectId fileId = (ObjectId) value;
        
        if (exportContext != null) {
            // The lookup may call the context's loader function, which caches the result for later
            // rows.
            File file = exportContext.getFileById(fileId);
            if (file != null) {
                return (T) next.execute(file.getNameOrDefault(), context);
            }
        }

        return (T) next.execute(fileId.toString(), context);
    }
}
