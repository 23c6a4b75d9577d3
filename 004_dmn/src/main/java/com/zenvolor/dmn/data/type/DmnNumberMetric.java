/*
 * Describes what a number measures. It is either no metric, or a currency together with a unit;
 * the only way to build one is through the two factories.
 */
package com.zenvolor.dmn.data.type;

public class DmnNumberMetric {
	
	private static final String CURRENCY = "currency";
	private static final String NONE = "none";
	
	private String name;
	/**
	 * Null for the none metric, since that factory never sets it.
	 */
	private String unit;
	
	public static DmnNumberMetric none() {
		return new DmnNumberMetric(NONE);
	}
	
	public static DmnNumberMetric currency(String unit) {
		return new DmnNumberMetric(CURRENCY, unit);
	}
	
	private DmnNumberMetric(String name) {
		this.name = name;
	}
	
	private DmnNumberMetric(String name, String unit) {
		this.name = name;
		this.unit = unit;
	}

	public boolean isNone() {
		return NONE.equals(name);
	}
	
	public boolean isCurrency() {
		return CURRENCY.equals(name);
	}
	
	public String getName() {
		return name;
	}
	
	public String getUnit() {
		return unit;
	}

	/**
	 * Returns only the name, so the currency unit does not appear.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
}
