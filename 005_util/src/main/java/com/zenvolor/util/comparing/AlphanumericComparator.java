package com.zenvolor.util.comparing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

/**
 * An alphanumeric comparator that compares runs of digits by their numeric value (20 &lt; 100) and other runs as
 * text.
 *
 * The default comparator:
 * <ul>
 * <li>ignore case</li>
 * <li>replace umlaute</li>
 * <li>descending</li>
 * </ul>
 * See {@link #AlphanumericComparator()}.
 *
 *
 * @param <X>
 *            the type to compare, uses the String representation of 'toString()'
 */
public class AlphanumericComparator<X> implements Comparator<X>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only lowercase umlauts are mapped, and ß becomes a single 's'.
	 */
	private static final char[][] UMLAUTE = { { 'ä', 'a' }, { 'ö', 'o' }, { 'ü', 'u' }, { 'ß', 's' } };

	private final boolean ignoreCase;
	private final boolean replaceUmlaute;
	private final boolean descendingOrder;

	/**
	 * Ignores case, replaces umlauts and sorts descending.
	 */
	public AlphanumericComparator() {
		this(true, true, true);
	}

	public AlphanumericComparator(final boolean ignoreCase, final boolean replaceUmlaute, final boolean descendingOrder) {
		this.ignoreCase = ignoreCase;
		this.replaceUmlaute = replaceUmlaute;
		this.descendingOrder = descendingOrder;
	}

	protected String objToString(final X obj) {
		return obj.toString();
	}

	@Override
	public int compare(final X firstObj, final X secondObj) {
		final int comp = this.compareInternal(firstObj, secondObj);
		if (this.descendingOrder) {
			// Descending order is done by negating the natural result.
			return -comp;
		} else {
			return comp;
		}
	}

	private int compareInternal(final X firstObj, final X secondObj) {
		final String firstString = this.objToString(firstObj);
		final String secondString = this.objToString(secondObj);
		// return zero if at least one of the string representations is null.
		if ((secondString == null) || (firstString == null)) {
			return 0;
		}

		final int lengthFirstStr = firstString.length();
		final int lengthSecondStr = secondString.length();

		int index1 = 0;
		int index2 = 0;

		while ((index1 < lengthFirstStr) && (index2 < lengthSecondStr)) {
			char ch1 = this.getCharAt(firstString, index1);
			char ch2 = this.getCharAt(secondString, index2);
			// Each buffer is as long as its whole string, so any single run fits.
			final char[] space1 = new char[lengthFirstStr];
			final char[] space2 = new char[lengthSecondStr];
			int loc1 = 0;
			int loc2 = 0;
			// collect the next run of either digits or non-digits
			do {
				space1[loc1++] = ch1;
				index1++;
				if (index1 < lengthFirstStr) {
					ch1 = this.getCharAt(firstString, index1);
				} else {
					break;
				}
			} while (Character.isDigit(ch1) == Character.isDigit(space1[0]));
			do {
				space2[loc2++] = ch2;
				index2++;
				if (index2 < lengthSecondStr) {
					ch2 = this.getCharAt(secondString, index2);
				} else {
					break;
				}
			} while (Character.isDigit(ch2) == Character.isDigit(space2[0]));

			final String str1 = new String(space1, 0, loc1);
			final String str2 = new String(space2, 0, loc2);

			int result;
			// If both substrings represent numbers compare as numbers
			// otherwise compare as strings (ignoring case optional).
			if (Character.isDigit(space1[0]) && Character.isDigit(space2[0])) {
				try {
					final Long firstNumberToCompare = Long.valueOf(str1.trim());
					final Long secondNumberToCompare = Long.valueOf(str2.trim());
					result = firstNumberToCompare.compareTo(secondNumberToCompare);
				} catch (final NumberFormatException e) {
					final BigDecimal first = new BigDecimal(str1.trim());
					final BigDecimal second = new BigDecimal(str2.trim());
					result = first.compareTo(second);
				}
			} else if (this.ignoreCase) {
				result = str1.compareToIgnoreCase(str2);
			} else {
				result = str1.compareTo(str2);
			}

			if (result != 0) {
				return result;
			}
		}
		// When all runs up to the shorter end are equal, the longer string comes later. This uses
		// the full lengths, so "a01" and "a1" are not equal.
		return lengthFirstStr - lengthSecondStr;
	}

	private char getCharAt(final String string, final int index) {
		// Replacement happens per character, before the digit test and the case-insensitive
		// comparison.
		if (this.replaceUmlaute) {
			final char ch = string.charAt(index);
			for (final char[] umlautPair : UMLAUTE) {
				if (umlautPair[0] == ch) {
					return umlautPair[1];
				}
			}
			return ch;
		} else {
			return string.charAt(index);
		}
	}

}
