/*
 * Input clause with a fixed index, which DecisionTableTrace uses as the key of recorded input
 * values.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.run.Expression;

import java.util.ArrayList;

class InputClause {

    final int index;
    Expression inputExpression;

    ArrayList<InputEntry> inputEntries = new ArrayList<InputEntry>();

    InputClause(int index) {
        this.index = index;
    }
}
