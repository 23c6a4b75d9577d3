/*
 * Lists annotation categories, each paired with the lowercase string used in JSON, which toString
 * also returns. fromString maps text back to a constant and passes INFO to EnumUtil as the
 * default.
 */
package com.zenvolor.dmn;

import com.zenvolor.util.EnumUtil;

public enum DmnAnnotationCategory {
    INFO("info"),
    CRITICAL("critical"),
    REGULATION("regulation"),
    POLICY("policy");

    public final static DmnAnnotationCategory DEFAULT_ANNOTATION_CATEGORY = INFO;

    private String jsonValue;
    
    private DmnAnnotationCategory(String jsonValue){
        this.jsonValue = jsonValue;
    }
    
    public static DmnAnnotationCategory fromString(String jsonValue) {
        return EnumUtil.fromStringOrDefault(DmnAnnotationCategory.class, jsonValue, DEFAULT_ANNOTATION_CATEGORY);
    }
    
    public String getJsonValue() {
        return jsonValue;
    }
    
    @Override
    public String toString() {
        return jsonValue;
    }
}
