/*
 * Hyphenates one word by Liang's pattern method: the lower-cased word, padded with '_' at both
 * ends, is matched against the language's trie from every start position, and the largest pattern
 * value at each gap is kept. A hyphen goes before a character only where that value is odd and the
 * leftMin and rightMin limits allow.
 */
package com.zenvolor.util.formatting;

import java.util.List;

public class Hyphenator {

	/**
	 * Use the Knuth-Liang algorithm to hyphenate a single word.
	 * 
	 * @param word
	 *            The word to hyphenate.
	 * @param hlang
	 *            The language dictionary to use in hyphenating.
	 * @return The hyphenated word.
	 */
	public static String hyphenateWord(String word, HyphenationLanguage hlang) {
		if (StringUtil.isNullOrWhitespace(word) || hlang == null) {
			return word;
		}

		String stringToHyphenate;

		// Words that already contain a hyphen are returned unchanged.
		if (word.contains("-")) {
			return word;
		}

		stringToHyphenate = word.toLowerCase();
		if (word.contains("'")) {
			// The typographic apostrophe is used for the trie lookup only; the output is built
			// from the original word.
			stringToHyphenate = stringToHyphenate.replace("'", "’");
		}
		stringToHyphenate = '_' + stringToHyphenate + '_';
		final int lowerCaseCodePointLength = StringUtil.getLength(stringToHyphenate);

		HyphenationLanguage.Node node;
		HyphenationLanguage.Node trie = hlang.getNode();

		final int[] hyphenPoints = new int[lowerCaseCodePointLength + 1];
		for (int hp = 0; hp < lowerCaseCodePointLength + 1; ++hp) {
			hyphenPoints[hp] = 0;
		}

		for (int pstart = 0; pstart < lowerCaseCodePointLength; ++pstart) {
			node = trie;

			int lastCodePointLength = 1;
			// The walk stops at the first code point with no child node, and each node passed
			// merges its values by maximum into hyphenPoints from pstart on.
			for (int plen = pstart; plen < lowerCaseCodePointLength; plen += lastCodePointLength) {
				int codePoint = stringToHyphenate.codePointAt(plen);
				lastCodePointLength = Character.charCount(codePoint);
				if (!node.contains(codePoint)) {
					break;
				}

				node = node.getNodeForCodePoint(codePoint);

				if (node.tPointsExist()) {
					List<Integer> nodeHyphenPoints = node.getTPoints();
					for (int hyphenPointsListIndex = 0; hyphenPointsListIndex < nodeHyphenPoints.size(); hyphenPointsListIndex++) {
						hyphenPoints[pstart + hyphenPointsListIndex] = Math.max(hyphenPoints[pstart + hyphenPointsListIndex],
								nodeHyphenPoints.get(hyphenPointsListIndex));
					}
				}
			}

		}

		StringBuilder hyphenatedWord = new StringBuilder();

		int wordLength = StringUtil.getLength(word);

		//adding denotions to the word one letter at a time

		int lastCodePointLength = 1;
		for (int i = 0; i < wordLength; i += lastCodePointLength) {
			int codepoint = word.codePointAt(i);
			lastCodePointLength = Character.charCount(codepoint);

			// Index i+1 skips the leading '_'. With a length of 8 and rightMin 3, i may be at most
			// 5, leaving at least three characters after the hyphen.
			if (i < hlang.getLeftMin() || i > wordLength - hlang.getRightMin() || hyphenPoints[i + 1] % 2 == 0) {
				hyphenatedWord.appendCodePoint(codepoint);
			}
			else {
				hyphenatedWord.append('-');
				hyphenatedWord.appendCodePoint(codepoint);
			}
		}

		return hyphenatedWord.toString();
	}
}
