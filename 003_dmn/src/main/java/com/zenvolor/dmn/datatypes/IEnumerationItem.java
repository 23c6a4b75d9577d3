/*
 * Contract for an enumeration item: an id and a title with escaped forms, hierarchy position
 * through level, a parent test and paths, a replaceable equality rule, and a natural order among
 * items.
 */
package com.zenvolor.dmn.datatypes;

import java.util.List;

public interface IEnumerationItem extends Comparable<IEnumerationItem> {
    String getId();

    void setId(String id);

    String getTitle();

    void setTitle(String title);

    String getEscapedId();

    void setEscapedId(String escapedId);

    void setEqualityTester(EqualityTester equalityTester);

    String getEscapedTitle();

    void setEscapedTitle(String escapedTitle);

    int getLevel();

    boolean isChildOf(IEnumerationItem item);

    String getPath();

    String getEscapedPath();

    List<String> getIdPath();
}
