/*
 * Output clause whose id and name become the keys under which DtRule.evalConclusion stores each
 * entry's value when a rule has several conclusions.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.run.expr.EndpointExpression;

import java.util.ArrayList;
import java.util.List;

class OutputClause {
    String id;
    String name;

    List<OutputEntry> outputEntries = new ArrayList<OutputEntry>();

    List<EndpointExpression> outputValueExpressions = new ArrayList<EndpointExpression>();
}
