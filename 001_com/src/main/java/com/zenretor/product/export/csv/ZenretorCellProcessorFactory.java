/*
 * Chooses the SuperCSV processor chain for a column's data type. Every result is wrapped in
 * OptionalListFormatter, so null cells stay null and lists are formatted element by element. The
 * type-specific processor, when there is one, handles each element or the single value. A type
 * with no match gets a bare OptionalListFormatter, which passes values through unchanged.
 */
package com.zenretor.product.export.csv;

import com.zenretor.product.export.csv.processors.ChoiceOptionFormatter;
import com.zenretor.product.export.csv.processors.FileFormatter;
import com.zenretor.product.export.csv.processors.MoneyFormatter;
import com.zenretor.product.export.csv.processors.OptionalListFormatter;
import com.zenretor.product.export.csv.processors.TimeZoneSetter;
import com.zenretor.product.export.csv.processors.UserFormatter;
import com.zenretor.product.types.FileIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.types.BooleanType;
import com.zenretor.workflow.api.types.ChoiceType;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.api.types.MoneyType;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.joda.FmtDateTime;

public class ZenretorCellProcessorFactory {

    /**
     * For example, a list of user ids gives OptionalListFormatter(UserFormatter), which writes the
     * users' full names joined by commas.
     */
    public static CellProcessor create(DataType type, CsvExportContext exportContext) {
        CellProcessor nested = createForElement(type, exportContext);
        
        if (nested == null) {
            return new OptionalListFormatter();
        }

        return new OptionalListFormatter(nested);
    }

    private static CellProcessor createForElement(DataType type, CsvExportContext exportContext) {
        // A list type takes the processor of its element type, recursing through nested lists. An
        // element type with no processor falls past the else-if chain to null.
        if (type instanceof ListType) {
            CellProcessor nested = createForElement(((ListType) type).getElementType(), exportContext);
            if (nested != null) {
                return nested;
            }
        }
        
        else if (type instanceof BooleanType) {
            return new FmtBool(I18nUtil.i18n("YES"), I18nUtil.i18n("NO"));
        }
        
        else if (type instanceof ChoiceType) {
            return new ChoiceOptionFormatter(((ChoiceType) type).getOptions());
        
        }else if (type instanceof DateType) {
            DateTimeFormatter formatter;
            // isDate is checked before isTime. When neither is set, the full ISO date-time format
            // is used.
            if (((DateType) type).isDate()) {
                formatter = ISODateTimeFormat.date();
            } else if (((DateType) type).isTime()) {
                formatter = ISODateTimeFormat.time();
            } else {
                formatter = ISODateTimeFormat.dateTime();
            }
            // FmtDateTime expects a DateTime, so TimeZoneSetter first converts the stored
            // LocalDateTime.
            return new TimeZoneSetter(new FmtDateTime(formatter));
        }
        
        else if (type instanceof FileIdType) {
            return new FileFormatter(exportContext);
        }
        
        else if (type instanceof MoneyType) {
            return new MoneyFormatter();
        }
        
        else if (type instanceof UserIdType) {
            return new UserFormatter(exportContext);
        }
        
        // Null tells create to use the plain OptionalListFormatter.
        return null;
    }
}
