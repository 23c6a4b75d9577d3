/*
 * Wraps a BigDecimal as a DMN numeric value and implements the numeric interface's comparisons,
 * arithmetic and rounding on it. When the argument is another DmnNumber, an operation works on the
 * two BigDecimals and returns a new DmnNumber. Any other numeric argument gets the call back with
 * the roles swapped, so a < b becomes b > a and a - b becomes b.subtractFrom(a), and the other
 * type resolves mixed operations. Equality and hashing ignore scale, so 2.0 equals 2.00. Jackson
 * writes the value as a JSON double through the nested serializer.
 */
package com.zenvolor.dmn.data.numeric;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnPrimitiveObject;
import com.zenvolor.dmn.data.variable.DmnVariableNumber;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.EvaluationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A number is a special type of numeric which is backed by a BigDecimal value.
 */
@JsonTypeName("number")
public class DmnNumber extends DmnPrimitiveObject implements DmnNumeric, Comparable<DmnNumber> {

    /**
     * The value is written even when null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonSerialize(using = NumberValueSerializer.class)
    private BigDecimal value;


    /**
     * Leaves value null. equals and hashCode handle that, but comparisons and arithmetic
     * dereference value and need it set.
     */
    public DmnNumber() {
    }

    public DmnNumber(BigDecimal number) {
        this.value = number;
    }

    public DmnNumber(int number) {
        this.value = BigDecimal.valueOf(number);
    }

    /**
     * The float is widened to double before conversion, so 0.1f yields 0.10000000149011612 rather
     * than 0.1.
     */
    public DmnNumber(float number) {
        this.value = BigDecimal.valueOf(number);
    }

    /**
     * Goes through the double's decimal string, so 0.1 becomes exactly 0.1 rather than its binary
     * expansion.
     */
    public DmnNumber(double number) {
        this.value = BigDecimal.valueOf(number);
    }

    public static DmnNumber zero() {
        return new DmnNumber(0);
    }

    /**
     * Returns the value of the number.
     *
     * @return {@link BigDecimal}
     */
    @Override
    public BigDecimal getValue() {
        return this.value;
    }

    @Override
    public DmnNumeric join(DmnNumeric other) {
        // Wraps this in a one-element variable number and lets that type merge other and condense
        // the result, so the combining rules stay with DmnVariableNumber.
        return new DmnVariableNumber(new DmnNumber[]{this}).combineWith(other).condense();
        }

    @Override
	public boolean includes(DmnNumeric other) {
		// For a single number, inclusion is plain equality: 2 includes 2.00. Since equals requires
		// the exact class, a non-number other is never included.
		return this.equals(other);
	}

    @Override
    public DmnVariableObject asVariableObject() {
        return new DmnVariableNumber(new DmnNumber[]{this});
    }

    @Override
    public int hashCode() {
        final int prime = 29;
        int result = 1;
        // Strips trailing zeros before hashing so that values equal under compareTo share a hash:
        // 2.0 and 2.00 both hash as 2.
        result = prime * result + ((getValue() == null) ? 0 : getValue().stripTrailingZeros().hashCode());
        return result;
	}

    @Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a DmnNumber.
        if (getClass() != obj.getClass())
            return false;
        DmnNumber other = (DmnNumber) obj;

        BigDecimal value = this.getValue();
        BigDecimal otherValue = other.getValue();
        if (value == null) {
            return otherValue == null;
        } else {
            if (otherValue == null) {
                return false;
            } else {
                return areEqual(value, otherValue);
            }
        }

	}

    private boolean areEqual(final BigDecimal aNumber, final BigDecimal anotherNumber) {
        // compareTo ignores scale, whereas BigDecimal.equals would call 2.0 and 2.00 different.
        return 0 == aNumber.compareTo(anotherNumber);
    }

	@Override
	public DmnLogical isEqualTo(DmnNumeric otherNumeric) {
		if (otherNumeric instanceof DmnNumber) {
			DmnNumber otherNumber = (DmnNumber)otherNumeric;
	        return this.isEqualTo(otherNumber);
		} else {
			// Equality is symmetric, so the other type is asked the same question with this as
			// argument.
			return otherNumeric.isEqualTo(this);
		}
	}

    private DmnBoolean isEqualTo(DmnNumber otherNumber) {
        return new DmnBoolean(Boolean.valueOf(this.compareTo(otherNumber) == 0));
	}

	@Override
	public DmnLogical isLessThanOrEqualTo(DmnNumeric otherNumeric) {
		// Joins two delegating checks with or, so a non-number argument is consulted twice, once
		// for < and once for =.
		return this.isLessThan(otherNumeric).or(this.isEqualTo(otherNumeric));
	}

	@Override
	public DmnLogical isGreaterThanOrEqualTo(DmnNumeric otherNumeric) {
		return this.isGreaterThan(otherNumeric).or(this.isEqualTo(otherNumeric));
	}

	@Override
	public DmnLogical isLessThan(DmnNumeric otherNumeric) {
		if (otherNumeric instanceof DmnNumber) {
			DmnNumber otherNumber = (DmnNumber)otherNumeric;
	        return this.isLessThan(otherNumber);
		} else {
			// a < b is answered by the other type as b > a.
			return otherNumeric.isGreaterThan(this);
		}
	}

    private DmnBoolean isLessThan(DmnNumber otherNumber) {
        return new DmnBoolean(Boolean.valueOf(this.compareTo(otherNumber) < 0));
	}

	@Override
    public DmnLogical isGreaterThan(DmnNumeric otherNumeric) {
		if (otherNumeric instanceof DmnNumber) {
            return this.isGreaterThan((DmnNumber)otherNumeric);
        } else {
            return otherNumeric.isLessThan(this);
        }
		}

    private DmnBoolean isGreaterThan(DmnNumber otherNumber) {
        return new DmnBoolean(Boolean.valueOf(this.compareTo(otherNumber) > 0));
	}

    @Override
    public int compareTo(DmnNumber otherNumber) {
        // Both values must be non-null; unlike equals, there is no null handling here.
        return value.compareTo(otherNumber.value);
    }

    // arithmetic

    public DmnNumber addNumber(DmnNumber otherNumber) {
        return new DmnNumber(this.value.add(otherNumber.value));
	}

	@Override
	public DmnNumeric add(DmnNumeric other) {
		if (other instanceof DmnNumber) {
			DmnNumber otherNumber = (DmnNumber)other;
	        return this.addNumber(otherNumber);
		} else {
			// Addition commutes, so the other type adds this to itself.
			return other.add(this);
		}
	}

	@Override
	public DmnNumeric subtract(DmnNumeric other) {
		if (other instanceof DmnNumber) {
			return this.subtract((DmnNumber)other);
		} else {
			// a - b becomes b.subtractFrom(a), which the other type evaluates as a - b.
			return other.subtractFrom(this);
		}
	}


    public DmnNumber subtract(DmnNumber otherNumber) {
        return new DmnNumber(this.value.subtract(otherNumber.value));
	}

	@Override
	public DmnNumeric subtractFrom(DmnNumeric other) {
		if (other instanceof DmnNumber) {
			DmnNumber otherNumber = (DmnNumber)other;
	        // Roles are reversed and the result is other - this: 3.subtractFrom(10) gives 7.
	        return otherNumber.subtract(this);
		} else {
			// Here the roles are "other - this"; since other is not a number, it is asked to
			// subtract this from itself via its own subtract.
			return other.subtract(this);
		}
	}


	@Override
	public DmnNumeric multiply(DmnNumeric other) {
		if (other instanceof DmnNumber) {
			DmnNumber otherNumber = (DmnNumber)other;
	        return this.multiply(otherNumber);
		} else {
			// Multiplication commutes, so the other type multiplies itself by this.
			return other.multiply(this);
		}
	}

	public DmnNumber multiply(DmnNumber otherNumber) {
        return new DmnNumber(this.value.multiply(otherNumber.value));
	}

    private String divisionWithZeroErrorMsg(DmnNumber divisor) {
        return String.format("Error while evaluation arithmetic division: %s / %s. ", this.value.toString(), divisor.value.toString());
    }

    /**
     * Returns the quotient of the DMN division. Throws an {@link EvaluationException} if divisor is 0.
     * If `this` is 0 it returns 0. Otherwise: `result = this / otherNumber`
     *
     * @param otherNumber - the divisor to `this`
     * @return `this / otherNumber`
     */
    public DmnNumber divideBy(DmnNumber otherNumber) {
        // The dividend is checked first, so 0 / 0 returns 0 instead of raising the divisor error.
        if (this.equals(new DmnNumber(0))) {
            return new DmnNumber(0);
        }

        // equals compares by value, so 0.00 also counts as a zero divisor.
        if (otherNumber.equals(new DmnNumber(0))) {
            throw new EvaluationException(divisionWithZeroErrorMsg(otherNumber) + "Divisor must not be 0.");
        }

        try {
            final int precisionLimit = 34; // IEEE 754 Decimal128
            // Scale 34 keeps 34 digits after the decimal point, with ties rounded to the even
            // neighbour. 1 / 3 gives 0. followed by 34 threes, and 2 / 4 gives 0.5 padded with
            // zeros to scale 34.
            return new DmnNumber(this.value.divide(otherNumber.value, precisionLimit, RoundingMode.HALF_EVEN));
        } catch (ArithmeticException e) {
            // The arithmetic failure is rethrown as an evaluation error that carries both
            // operands.
            throw new EvaluationException(divisionWithZeroErrorMsg(otherNumber) + e.getMessage());
        }
    }

    @Override
    public DmnNumeric divideBy(DmnNumeric other) {
        if (other instanceof DmnNumber) {
            return this.divideBy((DmnNumber) other);
        } else {
            // a / b with a non-number b becomes b.divide(a), which the other type evaluates as a /
            // b.
            return other.divide(this);
        }
    }

    /**
     * Roles are reversed: a.divide(b) computes b / a, so 2.divide(6) gives 3 through
     * 6.divideBy(2).
     */
    public DmnNumber divide(DmnNumber otherNumber) {
        return otherNumber.divideBy(this);
	}

	@Override
	public DmnNumeric divide(DmnNumeric other) {
		if (other instanceof DmnNumber) {
            return this.divide((DmnNumber) other);
        } else {
            return other.divideBy(this);
        }
	}
	

	@Override
    public DmnNumber negated() {
        return new DmnNumber(this.value.negate());
    }

	@Override
	public DmnBoolean isNegative() {
        return new DmnBoolean(Boolean.valueOf(this.value.signum() == -1));
	}

	@Override
	public DmnBoolean isPositive() {
        return new DmnBoolean(Boolean.valueOf(this.value.signum() == 1));
	}

	@Override
	public DmnNumeric max(DmnNumeric other) {
		if (other instanceof DmnNumber) {
            // On a tie other is returned; both hold the same numeric value.
            return this.isGreaterThan((DmnNumber) other).isTrue() ? this : other;
        } else {
            return other.max(this);
        }
	}

	@Override
	public DmnNumeric min(DmnNumeric other) {
		if (other instanceof DmnNumber) {
            return this.isLessThan((DmnNumber) other).isTrue() ? this : other;
        } else {
            return other.min(this);
        }
	}

    @Override
    public DmnNumber abs() {
        return new DmnNumber(this.value.abs());
	}

	@Override
	public DmnNumber round(DmnNumber digits) {
        // digits sets the result scale after truncation to int. HALF_EVEN sends ties to the even
        // neighbour, so rounding to 2 digits turns 2.345 into 2.34 and 2.355 into 2.36.
        return new DmnNumber(this.value.setScale(digits.getValue().intValue(), RoundingMode.HALF_EVEN));
	}

	@Override
	public DmnNumber roundUp(DmnNumber digits) {
        // UP rounds away from zero: to 1 digit, 1.21 gives 1.3 and -1.21 gives -1.3.
        return new DmnNumber(this.value.setScale(digits.getValue().intValue(), RoundingMode.UP));
	}

	@Override
	public DmnNumber roundDown(DmnNumber digits) {
        // DOWN rounds toward zero: to 1 digit, 1.29 gives 1.2 and -1.29 gives -1.2.
        return new DmnNumber(this.value.setScale(digits.getValue().intValue(), RoundingMode.DOWN));
	}

	@Override
	public DmnNumber ceiling() {
        // Rounds toward positive infinity at scale 0, keeping the full decimal precision.
        return new DmnNumber(this.value.setScale(0, RoundingMode.CEILING));
	}

	@Override
	public DmnNumber floor() {
        // FLOOR rounds toward negative infinity: -1.5 gives -2.
        return new DmnNumber(this.value.setScale(0, RoundingMode.FLOOR));
	}

	@Override
	public DmnNumeric integer() {
        // Truncates toward zero, unlike floor: -1.5 gives -1.
        return new DmnNumber(this.value.setScale(0, RoundingMode.DOWN));
	}


    @Override
    public DmnNumeric modulo(DmnNumeric divisor) {
        if(divisor instanceof DmnNumber) {
            DmnNumber divisorNumber = (DmnNumber) divisor;
            // Remainder takes the dividend's sign: -7 mod 3 gives -1.
            // A zero divisor is rejected with an evaluation error.
            if (divisorNumber.isZero()) {
                throw new EvaluationException(String.format("Error while evaluating modulo: %s mod %s. Divisor must not be 0.", this.value.toString(), divisorNumber.value.toString()));
            }
            return new DmnNumber(this.value.remainder(divisorNumber.value));
        } else {
            // The divisor's type decides, with this passed as the dividend.
            return divisor.moduloOf(this);
        }
    }

    @Override
    public DmnNumeric moduloOf(DmnNumeric dividend) {
        // Roles are reversed and this is the divisor, so 3.moduloOf(7) evaluates 7 mod 3 = 1.
        return dividend.modulo(this);
    }

	@Override
	public DmnNumeric power(DmnNumeric exponent) {
        if (exponent instanceof DmnNumber) {
            DmnNumber exponentNumber = (DmnNumber) exponent;
            // Tested before the negative-exponent branch, so 0 ^ -1 returns null instead of
            // reaching divideBy with a zero divisor, which would throw.
            if (this.isZero() && exponentNumber.isNegative().isTrue()) {
                return null;
            } else if (exponentNumber.isZero()) {
                // A zero exponent gives 1 for any base, zero included.
                return new DmnNumber(1);
            } else if (exponentNumber.isNegative().isTrue()) {
                // A negative exponent inverts the positive power: 2 ^ -2 is 1 / 4, which is 0.25
                // at scale 34.
                return new DmnNumber(1).divideBy(this.power(exponentNumber.negated()));
            } else if (exponentNumber.value.stripTrailingZeros().scale() > 0) {
                // A fractional exponent is evaluated in double precision, so 2 ^ 2.5 is about 5.657.
                return new DmnNumber(Math.pow(this.value.doubleValue(), exponentNumber.value.doubleValue()));
            } else {
                // Integer exponents are computed exactly.
                return new DmnNumber(this.value.pow(exponentNumber.value.intValue()));
            }
        } else {
            // The exponent's type decides, with this passed as the base.
            return exponent.powerOf(this);
        }
	}

    boolean isZero() {
        // Compares by value, so 0.0 also counts as zero.
        return this.equals(zero());
        }

    @Override
    public DmnNumeric powerOf(DmnNumeric base) {
        // Roles are reversed and this is the exponent: 3.powerOf(2) gives 8.
        return base.power(this);
    }


	@Override
	public DmnNumeric percent() {
        // 50 percent gives 0.5, padded to scale 34 by divideBy.
        return this.divideBy(new DmnNumber(100d));
    }

    public static class NumberValueSerializer extends JsonSerializer<BigDecimal> {

		@Override
		public void serialize(BigDecimal value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException {
			// Converts to double before writing, so the JSON number keeps at most double
			// precision, and a 34-digit quotient appears rounded.
			jgen.writeNumber(value.doubleValue());
		}
	}


    public DmnBoolean isEven() {
        // intValue drops the fraction first, so 4.5 counts as even and 3.5 as odd.
        return new DmnBoolean(Boolean.valueOf(this.value.intValue() % 2 == 0));
	}

    public DmnBoolean isOdd() {
        return this.isEven().not();
	}

}
