/*
 * Defines the pluggable rule that EnumerationItem's equals and hashCode delegate to.
 */
package com.zenvolor.dmn.datatypes;

public interface EqualityTester {

    public boolean areEqual(IEnumerationItem item1, IEnumerationItem item2);

    public int hashCode(IEnumerationItem item);

}
