package com.zenretor.product.report.util;

public class ReportingUtil {

    public static final String WORKFLOW_VARIABLE_INDICATOR = "wfvar.";

    /**
     * Checks if the given expression is a workflow var.
     * @param expression the expression to check
     * @return true if the expression is the workflow variable indicator followed by a single name
     */
    public static boolean isWfVariable(String expression) {
        // True only for a single level: "wfvar.amount" matches, while "wfvar.order.total" gives
        // "wfvarorder" plus name mismatch and returns false.
        return (ReportingUtil.WORKFLOW_VARIABLE_INDICATOR + splitExpression(expression)).equals(expression);
    }

    /**
     * Returns the value after the first dot.
     * @param fieldName field name with dots included
     * @return second part when splitting with dots, or the field name if there is none
     */
    public static String splitExpression(String fieldName) {
        return splitExpression(fieldName, 1);
    }

    /**
     * Returns the value depending on given parameters and the number of dots included.
     * @param fieldName field name with dots included
     * @param numberToGetValueFor index of the part to return
     * @return the value after the number of dots specified, e.g. 1 => after first but before second dot
     */
    public static String splitExpression(String fieldName, int numberToGetValueFor) {
        // A missing index returns the whole input, e.g. splitExpression("amount", 1) gives
        // "amount", so callers cannot tell "no part" from a real part.
        try {
            // filter dots
            return fieldName.split("\\.")[numberToGetValueFor];
        } catch (ArrayIndexOutOfBoundsException e) {
            // probably no nested value
            return fieldName;
        }
    }
}
