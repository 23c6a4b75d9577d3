/*
 * Lists the hit policies of a decision table, each tied to the lowercase camel-case string used
 * for JSON and text. UNIQUE is the fallback, and the seven values split into a single-hit group
 * and a multiple-hit group.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.EnumUtil;

public enum DmnHitPolicy {
    UNIQUE("unique"),
    ANY("any"),
    FIRST("first"),
    PRIORITY("priority"),
    NO_ORDER("noOrder"),
    OUTPUT_ORDER("outputOrder"),
    RULE_ORDER("ruleOrder");

    private String jsonValue;
    public final static DmnHitPolicy DEFAULT_HIT_POLICY = DmnHitPolicy.UNIQUE;

    DmnHitPolicy(String jsonValue) {
        this.jsonValue = jsonValue;
    }

	public static DmnHitPolicy fromString(String jsonValue) {
        // Passes UNIQUE to EnumUtil as the default value.
        return EnumUtil.fromStringOrDefault(DmnHitPolicy.class, jsonValue, DEFAULT_HIT_POLICY);
	}

    public boolean isSingleHit()
    {
       // The two groups together cover all seven constants without overlap, so for any value
       // exactly one of isSingleHit and isMultipleHit is true.
       return   this.equals( UNIQUE )   ||
                this.equals( ANY )      ||
                this.equals( FIRST )    ||
                this.equals( PRIORITY );
    }
    public boolean isMultipleHit()
    {
       return   this.equals( NO_ORDER )     ||
                this.equals( OUTPUT_ORDER ) ||
                this.equals( RULE_ORDER );
    }
    public String getJsonValue()
    {
       return this.jsonValue;
    }

    @Override
	public String toString() {
		// Prints the JSON value, not the constant name; NO_ORDER prints "noOrder".
		return jsonValue;
	}

    public <T> T accept(DmnVisitor visitor) {
       return visitor.visit(this);
    }
}
