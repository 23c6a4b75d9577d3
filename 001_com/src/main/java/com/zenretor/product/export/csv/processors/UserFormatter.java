/*
 * Writes a user id cell as the user's full name, taken from CsvExportContext. When there is no
 * context or the user can't be found, the id's hex string is written instead. Null or non-ObjectId
 * values throw a SuperCSV cell exception.
 */
package com.zenretor.product.export.csv.processors;

import com.zenretor.model.User;
import com.zenretor.product.export.csv.CsvExportContext;

import org.bson.types.ObjectId;
import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

public class UserFormatter extends CellProcessorAdaptor {

    private CsvExportContext exportContext;

    public UserFormatter(CsvExportContext exportContext) {
        super();
        this.exportContext = exportContext;
    }

    public UserFormatter(CsvExportContext exportContext, CellProcessor next) {
        super(next);
        this.exportContext = exportContext;
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        validateInputNotNull(value, context);

        if (! (value instanceof ObjectId)) {
            throw new SuperCsvCellProcessorException("The value is not an ObjectId: " + value, context, this);
        }

        ObjectId userId = (ObjectId) value;
        
        if (exportContext != null) {
            // The lookup may go through the context's loader function, which then caches the user
            // for later cells.
            User user = exportContext.getUserById(userId);
            if (user != null) {
                return (T) next.execute(user.getFullName(), context);
            }
        }

        return (T) next.execute(userId.toString(), context);
    }
}
