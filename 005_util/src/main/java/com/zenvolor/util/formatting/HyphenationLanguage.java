package com.zenvolor.util.formatting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hyphenation patterns of one language as a trie, for the Knuth-Liang algorithm of
 * {@link Hyphenator}, and the least number of characters to keep before and after a hyphen.
 */
public class HyphenationLanguage {

  /**
   * A trie node: its children by code point and, if a pattern ends here, the pattern's values.
   */
  public static class Node {

    private final Map<Integer, Node> children = new HashMap<Integer, Node>();
    private List<Integer> tPoints = null;

    public boolean contains(int codePoint) {
      return children.containsKey(codePoint);
    }

    public Node getNodeForCodePoint(int codePoint) {
      return children.get(codePoint);
    }

    public boolean tPointsExist() {
      return tPoints != null;
    }

    /**
     * The values of the pattern ending here, one for each gap: before its first character, between
     * its characters and after its last one. An odd value allows a hyphen there.
     */
    public List<Integer> getTPoints() {
      return tPoints;
    }
  }

  private final Node node = new Node();
  private final int leftMin;
  private final int rightMin;

  /**
   * @param patterns
   *            patterns in TeX form, letters with digits in the gaps, for example "_ab1c" or "2b1";
   *            '_' (or '.', as in TeX files) marks the start or end of a word
   * @param leftMin
   *            the least number of characters before a hyphen
   * @param rightMin
   *            the least number of characters after a hyphen
   */
  public HyphenationLanguage(Collection<String> patterns, int leftMin, int rightMin) {
    this.leftMin = leftMin;
    this.rightMin = rightMin;
    for (String pattern : patterns) {
      addPattern(pattern.replace('.', '_'));
    }
  }

  private void addPattern(String pattern) {
    Node current = node;
    List<Integer> points = new ArrayList<Integer>();
    int pendingPoint = 0;
    for (int i = 0; i < pattern.length(); i += Character.charCount(pattern.codePointAt(i))) {
      int codePoint = pattern.codePointAt(i);
      if (Character.isDigit(codePoint)) {
        pendingPoint = Character.digit(codePoint, 10);
      } else {
        points.add(pendingPoint);
        pendingPoint = 0;
        Node child = current.children.get(codePoint);
        if (child == null) {
          child = new Node();
          current.children.put(codePoint, child);
        }
        current = child;
      }
    }
    points.add(pendingPoint);
    current.tPoints = points;
  }

  public Node getNode() {
    return node;
  }

  public int getLeftMin() {
    return leftMin;
  }

  public int getRightMin() {
    return rightMin;
  }
}
