/*
 * Replaces a choice id with the name of the matching option, then hands the result to the next
 * processor. A null value fails validateInputNotNull, and a value that is not a String throws.
 * When options is null or no option id matches, the id itself is passed on.
 */
package com.zenretor.product.export.csv.processors;

import com.zenretor.workflow.api.types.ChoiceOption;

import java.util.List;
import java.util.Optional;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

public class ChoiceOptionFormatter extends CellProcessorAdaptor {

    private List<ChoiceOption> options;

    public ChoiceOptionFormatter(List<ChoiceOption> options) {
        super();
        this.options = options;
    }

    public ChoiceOptionFormatter(List<ChoiceOption> options, CellProcessor next) {
        super(next);
        this.options = options;
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        validateInputNotNull(value, context);
        if (! (value instanceof String)) {
            throw new SuperCsvCellProcessorException("The choice ID is not a String: " + value, context, this);
        }
        
        if (options != null) {
            // The first option with an equal id wins, so later duplicate ids never match.
            Optional<ChoiceOption> foundOption = options.stream()
                    .filter(option -> value.equals(option.getId()))
                    .findFirst();

            if (foundOption.isPresent()) {
                return (T) next.execute(foundOption.get().getName(), context);
            }
        }
        return (T) next.execute(value, context);
    }
}
