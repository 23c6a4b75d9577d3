/*
 * Lists the ways a multi-instance result can be aggregated, each paired with the string it takes
 * in JSON and, for every constant but COLLECT, the literal type recorded as its fixed output type;
 * SUM, MIN, MAX and COUNT record NUMBER, while the allTrue, allFalse and anyTrue checks record
 * BOOLEAN.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.util.EnumUtil;

public enum MultiInstanceAggregation {

    COLLECT("collect", null),
    SUM("sum", LiteralDataType.NUMBER),
    MIN("min", LiteralDataType.NUMBER),
    MAX("max", LiteralDataType.NUMBER),
    COUNT("count", LiteralDataType.NUMBER),
    ALLTRUE("allTrue", LiteralDataType.BOOLEAN),
    ALLFALSE("allFalse", LiteralDataType.BOOLEAN),
    ANYTRUE("anyTrue", LiteralDataType.BOOLEAN);

    private String jsonValue;
    private LiteralDataType fixedOutputType;

    MultiInstanceAggregation(String jsonValue, LiteralDataType fixedOutputType) {
        this.jsonValue = jsonValue;
        this.fixedOutputType = fixedOutputType;
    }

    public static final MultiInstanceAggregation DEFAULT_AGGREGATION = COLLECT;

    public static MultiInstanceAggregation fromString(String jsonValue) {
        // Delegates to EnumUtil, passing COLLECT as the fallback value.
        return (MultiInstanceAggregation) EnumUtil.fromStringOrDefault(MultiInstanceAggregation.class, jsonValue, DEFAULT_AGGREGATION);
    }

    public String getJsonValue() {
        return jsonValue;
    }

    public LiteralDataType getFixedOutputType() {
        return fixedOutputType;
    }

    public boolean hasFixedOutputType() {
        return fixedOutputType != null;
    }

    @Override
    public String toString() {
        // Returns the JSON string, so ALLTRUE prints as allTrue.
        return jsonValue;
    }

}
