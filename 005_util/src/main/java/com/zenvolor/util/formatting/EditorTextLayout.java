package com.zenvolor.util.formatting;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class can calculate the split of a text based on minimal character
 * width and possible hyphenation.
 */
public class EditorTextLayout {

	/**
	 * each string within the array characterSets holds characters whose width
	 * is the value at the same index within characterSetValues
	 */
	private static final String[] characterSets = new String[] { "%W",
			"@",
			"m",
			"wDGMOQ\u00d6#+=<>~^",
			"ABCHKNRSUVXZ\u00dc\u00c4&",
			"bdghnopqux\u00f6\u00fcETY1234567890\u00df_\u00a7${}*\u00b4`\u00b5\u20ac",
			"aeksvyz\u00e4FLP?\u00b0\u00b2\u00b3",
			"c-",
			"rtJ\"/()[]:;!|\\",
			"fjI., ",
			"'",
			"il" };

	/**
	 * Must stay the same length and order as characterSets, because getLength reads both arrays at
	 * the same index. The widths are for font size 14 and are scaled by fontSize /
	 * FONT_BASE_VALUE.
	 */
	private static final double[] characterSetValues = new double[] { 15, 14,
			13, 11, 10, 9, 8, 7, 6, 5, 4, 3 };

	/**
	 * separators a text is able to be split by
	 */
	private static final String separators = " -,.;:";

	/**
	 * regex pattern to get font size from string
	 */
	private static final String fontSizePattern = "oryx:fontSize=\"([\\w\\W]*?)\"";

	/**
	 * regex pattern to get text width from attribute string
	 */
	private static final String textWidthPattern = "oryx:textWidth=\"([\\w\\W]*?)\"";

	/**
	 * regex pattern to get textvalues from svg output
	 */
	private static final String stripSVGTextPattern = "<tspan[\\w\\W]*?>([\\w\\W]*?)</tspan>";
	
	/**
	 * regex pattern to get the x and y position of a tspan from svg output
	 */
	private static final String tSpanPositionPattern = "<tspan[\\w\\W]*?x=\"(.*?)\"[\\w\\W]*?y=\"(.*?)\"[\\w\\W]*?>";

	/**
	 * default 14 as font size value
	 */
	public static final double FONT_BASE_VALUE = 14;

	/**
	 * This method provides the ability to fetch the font-size from a given
	 * string
	 * 
	 * @param textTag
	 *            string to be parsed for the font size
	 * @return value of the fonts size, or a default (14) as font base value
	 */
	public static double getFontSize(String textTag) {
		// Takes the first fontSize attribute whose value parses as a number and skips the ones
		// that do not parse. A null textTag throws.
		Pattern fontSizePatternObject = Pattern.compile(fontSizePattern);
		Matcher matcher = fontSizePatternObject.matcher(textTag);
		while (matcher.find()) {
			String value = matcher.group(1);
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException ex) {
				continue;
			}
		}
		return FONT_BASE_VALUE;
	}

	/**
	 * This method provides the ability to fetch the text-width from a given
	 * string
	 * 
	 * @param textTag
	 *            string to be parsed for the text size
	 * @return value of the fonts width, or -1
	 */
	public static double getTextWidth(String textTag) {
		// Works like getFontSize, but returns -1 when no attribute value parses, and -1 is the
		// value splitText treats as no width limit.
		Pattern textWidthPatternObject = Pattern.compile(textWidthPattern);
		Matcher matcher = textWidthPatternObject.matcher(textTag);
		while (matcher.find()) {
			String value = matcher.group(1);
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException ex) {
				continue;
			}
		}
		return -1;
	}

	/**
	 * This method calculates the approximated string width based on the given
	 * font size.
	 * 
	 * @param text
	 *            text for the calculation of width
	 * @param fontSize
	 *            value of the string font size
	 * @return calculated string width
	 */
	public static double getStringWidth(String text, double fontSize) {
		double length = 0;
		// The loop bound counts code points, but codePointAt takes a char index, so the two agree
		// only when the text holds no surrogate pairs.
		for (int i = 0; i < text.codePointCount(0, text.length()); i++) {
			length += getLength(text.codePointAt(i), fontSize);
		}
		// Sums the per-character widths and scales by 0.9. For example "il" at size 14 gives (3 +
		// 3) * 0.9 = 5.4.
		return length * 0.9d;
	}
	
	/**
	 * This method calculates the starting position for the first tspan in the SVG text
	 * @param svgText the SVG tspan to be parsed for the x and y position
	 * @return array that has the x and y position coordinates respectively. Returns [0,0] as its default result if no matches are found
	 */
	public static double[] getTSpanPosition(String svgText) {
		Pattern tSpanPositionPatternObject = Pattern.compile(tSpanPositionPattern);
		Matcher matcher = tSpanPositionPatternObject.matcher(svgText);
		if(matcher.find()) {
			String xStr = matcher.group(1);
			String yStr = matcher.group(2);
			// A matched x or y value that is not a number makes parseDouble throw
			// NumberFormatException, and this method does not catch it.
			double x = Double.parseDouble(xStr);
			double y = Double.parseDouble(yStr);
			return new double[] {x, y};
		} 
		return new double[] {0,0};
	}

	/**
	 * This method provides the ability to split a text into sub-strings based
	 * on a given maximal string-length. If a maxLineLength of -1 is provided
	 * the result will be a single item array with given text as value.
	 * 
	 * @param text
	 *            text to be splitted
	 * @param maxLineLength
	 *            maximal allowed string length, -1 for none
	 * @param fontSize
	 *            value of the fonts size
	 * @param language
	 * 			language the hyphenator is to use, pass null for no hyphenation
	 * @return array of strings, each with the maximal length of the given
	 *         maxLineLength, options are given if the given text is empty, or
	 *         the maxLineLength value is -1
	 */
	public static String[] splitText(String text, double maxLineLength,
			double fontSize, HyphenationLanguage language) {
		return splitText(text, maxLineLength, fontSize, false, language);
	}

	/**
	 * This method provides the ability to split a text into sub-strings based
	 * on a given maximal string-length. If a maxLineLength of -1 is provided
	 * the result will be a single item array with given text as value.
	 * 
	 * @param text
	 *            text to be splitted
	 * @param maxLineLength
	 *            maximal allowed string length, -1 for none
	 * @param fontSize
	 *            value of the fonts size
	 * @param doNotTrim
	 *            pass true if the text should not be trimmed from spaces before
	 *            splitting
	 * @param language
	 * 			language the hyphenator is to use, pass null for no hyphenation
	 * @return array of strings, each with the maximal length of the given
	 *         maxLineLength, options are given if the given text is empty, or
	 *         the maxLineLength value is -1
	 */
	public static String[] splitText(String text, double maxLineLength,
			double fontSize, boolean doNotTrim, HyphenationLanguage language) {

		if (text == null)
			return new String[0];

		// Trim text and check for given text length
		if (!doNotTrim)
			text = text.trim();

		// If text should not be splitted (-1 as max length), return text
		if (maxLineLength == -1)
			return new String[] { text };

		// Runs after trimming, so text made only of spaces comes back as one empty line and not as
		// an empty array.
		if (text.equals("")) {
			return new String[] { text };
		}

		List<String> result = new ArrayList<String>();

		int lastStartPos = 0;
		int lastSeparationPos = 0;

		int numOfChars = text.codePointCount(0, text.length());
		for (int nCurrentPos = 0; nCurrentPos < numOfChars; nCurrentPos++) {
			int c = text.codePointAt(nCurrentPos);

			// Check if current line exceeds the max width
			if (exceedsLine(text, lastStartPos, nCurrentPos + 1, fontSize,
					maxLineLength)) {
				// Set to "-" only when a word is broken between syllables, so the line that is
				// added ends with a hyphen.
				String hyph = "";
				// Check if last word (with at least one character) exceeds one
				// single line
				if (language != null) {
					// Steps over the separator itself so that the last word begins with its first
					// letter.
					if (isSeparator(text.codePointAt(lastSeparationPos))) {
						lastSeparationPos++;
					}
					String lastWord = getLastWord(text, numOfChars, lastSeparationPos);
					if (exceedsLine(lastWord, fontSize, maxLineLength)) {
						// try hyphenation
						String hyphenatedWord = Hyphenator.hyphenateWord(lastWord, language);
						String[] syllables = hyphenatedWord.split("-");
						for (int syllableIndex = syllables.length - 1; syllableIndex >= 0; syllableIndex--) {
							// If even the first syllable does not fit, the word is cut at whatever
							// number of characters still fits on the line.
							if (syllableIndex == 0) {
								if (exceedsLine(text, lastSeparationPos,
										lastSeparationPos + syllables[0].length(), fontSize, maxLineLength)) {
									lastSeparationPos = getMaxIndexToFit(text,
											lastStartPos, lastSeparationPos + syllables[0].length(),
											fontSize, maxLineLength);
								}
							} else {
								int wLength = getSyllablesLength(syllables, syllableIndex);
								// Tries the longest run of leading syllables first and takes the
								// first one that still fits.
								if (!exceedsLine(text, lastStartPos,
										lastSeparationPos + wLength, fontSize,
										maxLineLength)) {
									lastSeparationPos += wLength;
									hyph = "-";
									break;
								}
							}

						}
					} else if (isSeparator(c)) {
						lastSeparationPos = nCurrentPos + 1;
					}
					result.add((text.substring(lastStartPos,
							lastSeparationPos) + hyph).trim());
				} else {

					// No separator has been seen on this line, so the line is cut just before the
					// current character, the last position that still fitted.
					if (lastSeparationPos <= lastStartPos) {
						lastSeparationPos = nCurrentPos == 0 ? nCurrentPos
								: nCurrentPos - 1;
						result.add(text.substring(lastStartPos,
								lastSeparationPos).trim());
					} else {
						// Keeps the separator on the line that is ending; the trim afterwards
						// drops a trailing space.
						result.add(text.substring(lastStartPos,
								lastSeparationPos + 1).trim());

						lastSeparationPos++;
					}

				}
				// The next line begins where this one was cut.
				lastStartPos = lastSeparationPos;
			} else if (isSeparator(c)) {
				lastSeparationPos = nCurrentPos;
			}
		}

		// Whatever follows the last cut becomes the final line; it is left untrimmed only when
		// doNotTrim is set.
		if (lastStartPos < text.length()) {
			if (doNotTrim)
				result.add(text.substring(lastStartPos, text.length()));
			else
				result.add(text.substring(lastStartPos, text.length()).trim());
		}

		return result.toArray(new String[0]);
	}

	private static int getMaxIndexToFit(String text,
			int indexStart, int indexEnd, double fontSize,
			double maxLineLength) {
		
		// Shrinks the end index one step at a time until the piece fits. If not even one character
		// fits, it still returns one character so that splitting moves forward.
		for (int i = indexEnd; i > indexStart; i--) {
			if (!exceedsLine(text, indexStart, i, fontSize, maxLineLength)) {
				return i;
			}
		}
		return indexStart + 1;
	}

	private static int getSyllablesLength(String[] syllables, int end) {
		int wLength = 0;
		for (int syllableIndex = 0; syllableIndex < end; syllableIndex++) {
			wLength += syllables[syllableIndex].length();
		}
		return wLength;
	}

	// collects the characters from the given position up to the next separator
	private static String getLastWord(String text, int numOfChars,
			int lastSeparationPos) {
		StringBuilder lastWordBuilder = new StringBuilder();
		for (int n = lastSeparationPos; n < numOfChars; n++) {
			int lastWordCodePoint = text.codePointAt(n);
			if (isSeparator(lastWordCodePoint)) {
				break;
			}
			lastWordBuilder.appendCodePoint(lastWordCodePoint);
		}
		return lastWordBuilder.toString();
	}

	private static boolean exceedsLine(String completeText, int indexStart,
			int indexEnd, double fontSize, double maxLineLength) {
		// Leaves a margin of 2 units, so text counts as too long once its width is above
		// maxLineLength - 2. The piece is trimmed first, so spaces at the edges are not counted.
		return getStringWidth(completeText.substring(indexStart, indexEnd).trim(), fontSize) > maxLineLength - 2;
	}

	private static boolean exceedsLine(String lastWord, double fontSize,
			double maxLineLength) {
		return getStringWidth(lastWord, fontSize) > maxLineLength - 2;
	}

	private static boolean isSeparator(int c) {
		// Only BMP code points are checked, so a supplementary character is never a separator.
		return c < 0xffff && separators.contains("" + (char) c);
	}

	/**
	 * This method provides the ability to extract sub-strings from given SVG
	 * text, that are surrounded by tspan-tags.
	 * 
	 * @param svgText
	 *            text to be parsed for the text content
	 * @return array of Strings extracted from the tspans
	 */
	public static String[] stripSVGText(String svgText) {
		Pattern textWidthPatternObject = Pattern.compile(stripSVGTextPattern);
		Matcher matcher = textWidthPatternObject.matcher(svgText);
		List<String> result = new ArrayList<String>();
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result.toArray(new String[0]);
	}

	/**
	 * This method returns the text that belongs to the given array, as a single
	 * string. This can be seen as the normalized text label.
	 * 
	 * @param textLines
	 *            the array of string that belong to a single text
	 * @return normalized text string, without double white-spaces
	 */
	public static String getNormalizedLabel(String[] textLines) {
		StringBuilder result = new StringBuilder();
		String separator = "";
		for (String textLine : textLines) {
			result.append(separator);
			result.append(textLine);
			separator = " ";
		}
		// Each pair of whitespace characters is replaced by a single space in one pass, so a run
		// of three or more becomes shorter but can still hold more than one space.
		return result.toString().replaceAll("\\s\\s", " ").trim();
	}

	/**
	 * This method provides the ability to calculate the approximated size of a
	 * single character based on its code-point value and the given fontSize.
	 * 
	 * @param codePointInt
	 *            value of the code-point
	 * @param fontSize
	 *            value of the fonts size
	 * @return size value for the given character
	 */
	private static double getLength(int codePointInt, double fontSize) {
		int characterSetsIndex = 0;

		for (characterSetsIndex = 0; characterSetsIndex < characterSets.length; characterSetsIndex++) {
			// Characters outside the tables get 9 scaled units. Code points from 0x2E80 upward,
			// which includes the CJK blocks, get the full font size. For example a 'W' at size 28
			// is 15 * 2 = 30.
			if (codePointInt <= 0xffff && characterSets[characterSetsIndex].contains("" + (char) codePointInt)) {
				return characterSetValues[characterSetsIndex]
						* (fontSize / FONT_BASE_VALUE);
			}
		}

		return codePointInt >= 0x2e80 ? fontSize
				: 9d*(fontSize / FONT_BASE_VALUE);
	}

	/**
	 * This method provides the ability to truncate the overall text to a given
	 * maximal width. If the maximal width is reached "..." are used instead of
	 * the following letters with given font size.
	 * 
	 * @param stringValue
	 *            text to be truncated
	 * @param maxTextWidth
	 *            maximal text width
	 * @param fontSize
	 *            font size to be used
	 * @return the truncated text including the trailing "..."
	 */
	public static String truncateTextToWidth(String stringValue,
			int maxTextWidth, double fontSize) {
		if (stringValue == null || stringValue.isEmpty()) {
			return "";
		}
		double sum = 0;
		StringBuilder result = new StringBuilder();
		boolean shorted = false;

		// The length comes from StringUtil, while the loop below reads code points by char index.
		int length = StringUtil.getLength(stringValue);
		for (int i = 0; i < length; i++) {
			// The check runs before each character is added, so the character that pushes the sum
			// past maxTextWidth is still kept and the result can be wider than the limit. The
			// "..." is not counted in the width.
			if (sum > maxTextWidth) {
				shorted = true;
				break;
			}

			int c = stringValue.codePointAt(i);
			sum += getLength(c, fontSize);
			result.appendCodePoint(c);
		}
		if (shorted) {
			result.append("...");
		}
		return result.toString();
	}
}
