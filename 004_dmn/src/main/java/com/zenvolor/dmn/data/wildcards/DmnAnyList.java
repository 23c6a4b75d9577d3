/*
 * A wildcard list that keeps its element type but has unknown contents. Adding to it or emptying
 * it returns a fresh wildcard list of the same element type.
 */
package com.zenvolor.dmn.data.wildcards;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractCollection;
import com.zenvolor.dmn.data.basic.DmnCollection;
import com.zenvolor.dmn.data.type.DmnType;

import java.util.Collection;
import java.util.Collections;

public class DmnAnyList extends DmnAbstractCollection<DmnAnyList> {

    private DmnType elementType;

    public DmnAnyList(DmnType elementType) {
        this.elementType = elementType;
    }

    @Override
    public boolean isIndefinite() {
        return true;
    }

    @Override
    public boolean isAny() {
        return true;
    }

    /**
     * Reports no elements, so iterating a wildcard list visits nothing even though it is
     * indefinite.
     */
    @Override
    protected Collection<DmnObject> getElements() {
        return Collections.emptyList();
    }

    @Override
    public DmnAnyList empty() {
        return new DmnAnyList(elementType);
    }

    /**
     * The added object is discarded; the result stays a wildcard.
     */
    @Override
    public DmnAnyList with(DmnObject dmnObject) {
        return new DmnAnyList(elementType);
    }

    @Override
    public DmnAnyList withAll(DmnCollection<?> collection) {
        return new DmnAnyList(elementType);
    }

    @Override
    public DmnObject replaceNullValuesWithNullObjects() {
        return this;
    }

}
