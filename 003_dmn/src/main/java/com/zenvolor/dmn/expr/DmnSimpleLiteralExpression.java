/*
 * Holds one literal value together with its LiteralDataType. Typed accessors cast or parse the
 * stored object, and the text form depends on the type. Equality is by value. Static factories
 * turn Joda local date and time values into ISO strings, and temporal values are stored as those
 * strings and parsed again with Joda ISO parsers on each access. The item definition carries only
 * the data type.
 */
package com.zenvolor.dmn.expr;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import org.joda.time.DateTime;
import org.joda.time.base.BaseLocal;
import org.joda.time.format.ISODateTimeFormat;

@JsonTypeName("simpleLiteral")
public class DmnSimpleLiteralExpression extends DmnExpression {

	/**
	 * The value is kept exactly as given; each typed getter casts or parses it by the getter
	 * chosen, without checking this type.
	 */
	LiteralDataType type;
	Object value;

	private DmnSimpleLiteralExpression() {
	}

	public DmnSimpleLiteralExpression(LiteralDataType type, Object value) {
		this();
		this.type = type;
		this.value = value;
	}

	public LiteralDataType getDataType() {
		return type;
	}

	public Object getValue() {
		// NUMBER values pass through getNumberValue, so a stored string "3" comes back as the
		// Double 3.0.
		if (type == LiteralDataType.NUMBER) {
			return getNumberValue();
		}

		return value;
	}

	public Double getNumberValue() {
		// Null or empty text counts as zero; any other text that is not a number makes
		// Double.valueOf throw NumberFormatException.
		if (value == null || value.toString().isEmpty()) {
			return 0d;
		}

		return Double.valueOf(value.toString());
	}

	public Boolean getBooleanValue() {
		// A bare cast, so a value of another class throws ClassCastException.
		return (Boolean) value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public DateTime getDateValue() {
		// The stored string is parsed again on every call with the ISO date parser.
		return DateTime.parse(getStringValue(), ISODateTimeFormat.dateParser());
	}

	public String getDateValueAsString() {
		return getStringValue();
	}

	public DateTime getDateTimeValue() {
		return DateTime.parse(getStringValue(), ISODateTimeFormat.dateTimeParser());
	}

	public String getDateTimeValueAsString() {
		return getStringValue();
	}

	public DateTime getTimeValue() {
		return DateTime.parse(getStringValue(), ISODateTimeFormat.timeParser());
	}

	public String getTimeValueAsString() {
		return getStringValue();
	}

	@Override
	public <T> T accept(ExpressionVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return type.toString() + " [" + asText() + "]";
	}

	@Override
	public String asText() {

		switch (type) {
		case NULL:
			return "null";
		case STRING:
			// Strings are wrapped in double quotes, so a value of abc renders as "abc" with the
			// quotes included.
			return "\"" + value + "\"";
		case BOOLEAN:
		case NUMBER:
			return String.valueOf(value);
		case DATETIME:
		case TIME:
		case DATE:
			return (String) value;
		case ENUMERATION:
		case EXTERNAL_ENUMERATION:
		case EXTERNAL_HIERARCHY:
		case HIERARCHY:
			// Enumeration and hierarchy literals render as the name of the clause's item
			// definition; without a clause, control falls through to default and uses the base
			// class text.
			DmnClause clause = getClause();
			if (clause != null) {
				return clause.getItemDefinition().getName();
			}
		default:
			return super.asText();
		}
	}

	@Override
	public boolean isLiteral() {
		return true;
	}

	public boolean isNumber() {
		return LiteralDataType.NUMBER.equals(type);
	}

	public boolean isText() {
		return LiteralDataType.STRING.equals(type);
	}

	public boolean isBool() {
		return LiteralDataType.BOOLEAN.equals(type);
	}

	public boolean isTemporal() {
		return type.isTemporal();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DmnSimpleLiteralExpression that = (DmnSimpleLiteralExpression) o;

		if (type != that.type)
			return false;
		// Both type and raw value must match, so a NUMBER holding the string "1" differs from one
		// holding Integer 1, even though both read as 1.0 through getValue.
		return value != null ? value.equals(that.value) : that.value == null;

	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal literals get equal hash codes;
		// a null type throws here.
		int result = type.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	public static DmnSimpleLiteralExpression forDate(BaseLocal date) {
		return new DmnSimpleLiteralExpression(LiteralDataType.DATE, date.toString(ISODateTimeFormat.date()));
	}

	public static DmnSimpleLiteralExpression forDateTime(BaseLocal dateTime) {
		// Formats without milliseconds and appends Z to the text; the local value itself is not
		// converted to another zone.
		return new DmnSimpleLiteralExpression(LiteralDataType.DATETIME, dateTime.toString(ISODateTimeFormat.dateTimeNoMillis()) + 'Z');
	}

	public static DmnSimpleLiteralExpression forTime(BaseLocal time) {
		return new DmnSimpleLiteralExpression(LiteralDataType.TIME, time.toString(ISODateTimeFormat.timeNoMillis()) + 'Z');
	}

	@Override
	public DmnItemDefinition inferItemDefinition() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(getDataType());
		return result;
	}
}
