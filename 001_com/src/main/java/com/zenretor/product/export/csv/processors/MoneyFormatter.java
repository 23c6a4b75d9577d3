package com.zenretor.product.export.csv.processors;

import com.zenretor.workflow.api.model.Money;

import java.util.Locale;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

public class MoneyFormatter extends CellProcessorAdaptor {

    public MoneyFormatter() {
        super();
    }

    public MoneyFormatter(CellProcessor next) {
        super(next);
    }

    @Override
    public <T> T execute(Object value, CsvContext context) {
        // Only Money values are accepted; other types fail the row.
        validateInputNotNull(value, context);

        if (! (value instanceof Money)) {
            throw new SuperCsvCellProcessorException("The value is not a money value: " + value, context, this);
        }

        // The amount with two decimals and a point, then the currency, e.g. "12.50 EUR"; a missing
        // part is left out.
        Money money = (Money) value;
        String amount = money.getAmount() != null ? String.format(Locale.ROOT, "%.2f", money.getAmount()) : null;
        String currency = money.getCurrency();
        String text;
        if (amount != null && currency != null) {
            text = amount + " " + currency;
        } else {
            text = amount != null ? amount : (currency != null ? currency : "");
        }
        return (T) next.execute(text, context);
    }
}
