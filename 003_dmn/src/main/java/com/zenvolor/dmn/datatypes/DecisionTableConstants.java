/*
 * Gathers string constants for naming decision-table elements: separators for hierarchy paths and
 * ids, suffixes for input and output names, a Drools export package name, and the input type,
 * input variable, message list and class variable names.
 */
package com.zenvolor.dmn.datatypes;

public class DecisionTableConstants {
    
    public static final String HIERARCHY_SEPARATOR = "/";
    public static final String HIERARCHY_ESCAPED_SEPARATOR = "_";
    public static final String HIERARCHY_ID_SEPARATOR = "-/SEP/-";

    public static final String DECISION_TABLE_INPUT_SUFFIX = "_Input";
    public static final String DECISION_TABLE_OUTPUT_SUFFIX = "_Output";

    public static final String DROOLS_EXPORT_PACKAGE_NAME = "com.zenvolor.droolsexport";

    public static final String INPUT_TYPE_NAME = "Input";
    public static final String INPUT_VARIABLE_NAME = "$input";

    public static final String ANNOTATION_LIST_NAME = "$allMessages";

    public final static String CLAZZ_VARIABLE = "clazz";
}
