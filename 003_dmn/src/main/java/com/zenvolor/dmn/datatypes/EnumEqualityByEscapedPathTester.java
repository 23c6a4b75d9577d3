/*
 * Equates enumeration items by escaped path, where two null paths match and a single null does
 * not; hashCode agrees, giving 0 for a null path.
 */
package com.zenvolor.dmn.datatypes;

public class EnumEqualityByEscapedPathTester implements EqualityTester {

    @Override
    public boolean areEqual(IEnumerationItem item1, IEnumerationItem item2) {
        if(item1.getEscapedPath() == null && item2.getEscapedPath() == null){
            return true;
        }
        // The XOR is true when exactly one path is null.
        if(item1.getEscapedPath() == null ^ item2.getEscapedPath() == null){
            return false;
        }
        return item1.getEscapedPath().equals(item2.getEscapedPath());
    }

    @Override
    public int hashCode(IEnumerationItem item) {
        return item.getEscapedPath() == null ? 0 : item.getEscapedPath().hashCode();
    }
}
