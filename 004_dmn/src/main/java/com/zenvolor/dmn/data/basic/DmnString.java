/*
 * A string value with an optional ignore-case flag that affects equality checks and substring
 * tests. Case is ignored when either operand carries the flag, while ordering compares the raw
 * strings. The flag is not serialized, so a deserialized value always starts with it off.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnObject;

@JsonTypeName("string")
public class DmnString extends DmnPrimitiveObject implements DmnComparable<DmnString> {

	@JsonInclude(value = JsonInclude.Include.ALWAYS)
	private String value;

	@JsonIgnore
	private boolean shouldIgnoreCase = false;

	public DmnString() {
	}

	public DmnString(String string) {
		this(string, false);
	}

	public DmnString(String string, boolean shouldIgnoreCase) {
		this.value = string;
		this.shouldIgnoreCase = shouldIgnoreCase;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (shouldIgnoreCase ? 1231 : 1237);
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (super.equals(obj)) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}
		DmnString other = (DmnString) obj;
		if (shouldIgnoreCase != other.shouldIgnoreCase) {
			return false;
		}
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		}
		else if (!value.equals(other.value)) {
			return false;
		}
		return true;
	}

	@Override
	public DmnLogical isEqualTo(DmnObject other) {
		// Non-string arguments fall through to the parent's general comparison.
		if (other instanceof DmnString) {
			return isEqualTo((DmnString) other);
		} else {
			return super.isEqualTo(other);
		}
	}

	@Override
	public DmnBoolean isEqualTo(DmnString other) {
		DmnString otherString = other;

		// if either side is null, they are equal only when both are
		if (isNull() || otherString.isNull()) {
			return new DmnBoolean(isNull() == otherString.isNull());
		}

		boolean isEqual;
		// For example, "Abc" with the flag and "aBC" without it compare as equal.
		if (shouldIgnoreCase || otherString.shouldIgnoreCase) {
			isEqual = value.toLowerCase().equals(otherString.value.toLowerCase());
		} else {
			isEqual = value.equals(otherString.value);
		}
		return new DmnBoolean(isEqual);
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnString otherObject) {
		// The equality part may ignore case while the ordering part does not, so "b" with the flag
		// against "B" gives true through equality even though "b" sorts after "B".
		return isLessThan(otherObject).or(isEqualTo(otherObject));
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnString otherObject) {
		return isGreaterThan(otherObject).or(isEqualTo(otherObject));
	}

	@Override
	public DmnBoolean isLessThan(DmnString otherObject) {
		return new DmnBoolean(compareTo(otherObject) < 0);
	}

	@Override
	public DmnBoolean isGreaterThan(DmnString otherObject) {
		return new DmnBoolean(compareTo(otherObject) > 0);
	}

	public int compareTo(DmnString otherObject) {
		// Plain String ordering by UTF-16 code units, so uppercase letters sort before lowercase
		// ones and the flag plays no part.
		return this.value.compareTo(otherObject.value);
	}

	public boolean contains(DmnString substring) {
		// The same either-side rule for the flag also governs endsWith and startsWith.
		if (shouldIgnoreCase || substring.shouldIgnoreCase) {
			return value.toLowerCase().contains(substring.value.toLowerCase());
		} else {
			return value.contains(substring.value);
		}
	}

	public boolean endsWith(DmnString substring) {
		if (shouldIgnoreCase || substring.shouldIgnoreCase) {
			return value.toLowerCase().endsWith(substring.value.toLowerCase());
		} else {
			return value.endsWith(substring.value);
		}
	}

	public boolean startsWith(DmnString substring) {
		if (shouldIgnoreCase || substring.shouldIgnoreCase) {
			return value.toLowerCase().startsWith(substring.value.toLowerCase());
		} else {
			return value.startsWith(substring.value);
		}
	}
}
