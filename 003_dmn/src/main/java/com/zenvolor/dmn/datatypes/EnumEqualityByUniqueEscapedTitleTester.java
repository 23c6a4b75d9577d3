/*
 * Equates enumeration items by escaped title, where two null titles match and a single null does
 * not; hashCode agrees, giving 0 for a null title.
 */
package com.zenvolor.dmn.datatypes;

public class EnumEqualityByUniqueEscapedTitleTester implements EqualityTester{

    @Override
    public boolean areEqual(IEnumerationItem item1, IEnumerationItem item2) {
        if(item1.getEscapedTitle() == null && item2.getEscapedTitle() == null){
            return true;
        }
        // The XOR is true when exactly one title is null.
        if(item1.getEscapedTitle() == null ^ item2.getEscapedTitle() == null){
            return false;
        }
        return item1.getEscapedTitle().equals(item2.getEscapedTitle());
    }

    @Override
    public int hashCode(IEnumerationItem item) {
        return item.getEscapedTitle() == null ? 0 : item.getEscapedTitle().hashCode();
    }
}
