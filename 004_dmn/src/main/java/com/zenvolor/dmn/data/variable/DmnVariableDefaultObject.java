/*
 * Holds candidate values of any DMN type, for cases that have no typed variable class. combineWith
 * flattens another variable operand into its candidates, and join follows it with condense to
 * unwrap a single survivor.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DmnVariableDefaultObject extends DmnVariableAbstractObject<DmnObject> {

    public DmnVariableDefaultObject(DmnObject... dmnObjects) {
        super(Arrays.asList(dmnObjects));
    }

    protected DmnVariableDefaultObject(Collection<? extends DmnObject> allObjects) {
        super(new ArrayList<>(allObjects));
    }

    /**
     * A variable operand contributes the elements of its asList rather than itself, so nesting
     * stays one level deep. For example, [a, b] combined with [b, c] gives [a, b, c], because the
     * set drops the repeated b.
     */
    @Override
    public DmnVariableObject combineWith(DmnObject nextObject) {
        List<DmnObject> resultElements = new ArrayList<>(elements);
        if (nextObject instanceof DmnVariableObject) {
            DmnVariableObject otherVarObj = (DmnVariableObject)nextObject;
            resultElements.addAll(otherVarObj.asList());
        }
        else {
            resultElements.add(nextObject);
        }
        return new DmnVariableDefaultObject(resultElements);
    }

    @Override
    public DmnObject condense() {
        if (elements.size() == 1) {
            return elements.iterator().next();
        }
        return this;
    }

    @Override
    public DmnObject join(DmnObject other) {
        return combineWith(other).condense();
    }
}
