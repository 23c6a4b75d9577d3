/*
 * Lists the aggregation modes of a decision table column. Each constant is paired with the string
 * used in JSON, and toString returns that string; NONE maps to the empty string.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.EnumUtil;

public enum DmnAggregation {
    SUM("sum"), MIN("min"), MAX("max"), COUNT("count"), NONE("");
    
    public final static DmnAggregation DEFAULT_AGGREGATION = NONE;
    private String jsonValue;
    
    private DmnAggregation(String jsonValue){
        this.jsonValue = jsonValue;
    }
    
    /**
     * Delegates to EnumUtil and passes NONE as the default. How the text is matched against the
     * constants is decided there.
     */
    public static DmnAggregation fromString(String jsonValue) {
        return EnumUtil.fromStringOrDefault(DmnAggregation.class, jsonValue, DEFAULT_AGGREGATION);
    }
    
    public String getJsonValue() {
        return jsonValue;
    } 
    
    @Override
    public String toString() {
        return jsonValue;
    }

    public <T> T accept(DmnVisitor visitor) {
        return visitor.visit(this);
    }
    
}
