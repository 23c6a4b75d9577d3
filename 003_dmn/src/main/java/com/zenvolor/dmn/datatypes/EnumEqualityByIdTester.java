/*
 * Equates and hashes enumeration items by id alone; because equals and hashCode are called on the
 * ids, item1's id and any hashed id must be non-null.
 */
package com.zenvolor.dmn.datatypes;

public class EnumEqualityByIdTester implements EqualityTester {

    @Override
    public boolean areEqual(IEnumerationItem item1, IEnumerationItem item2) {
        return item1.getId().equals(item2.getId());
    }

    @Override
    public int hashCode(IEnumerationItem item) {
        return item.getId().hashCode();
    }
}
