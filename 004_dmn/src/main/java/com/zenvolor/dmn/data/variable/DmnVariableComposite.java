/*
 * Holds several possible composite values and resolves a name on each of them. Resolution runs per
 * candidate and folds the results together with combineWith on their variable form, so the
 * combining rules of the result's own type decide how the results merge.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DmnVariableComposite extends DmnVariableAbstractObject<DmnComposite> implements DmnComposite {

    public DmnVariableComposite(DmnComposite... values) {
        super(values);
    }

    protected DmnVariableComposite(Collection<DmnComposite> values) {
        super(values);
    }
    
    /**
     * Appends nextComposite as one candidate, even when it is itself variable; a value equal to an
     * existing candidate is dropped by the set.
     */
    @Override
    public DmnVariableComposite combineWith(DmnComposite nextComposite) {
        List<DmnComposite> resultElements = new ArrayList<>(elements);
        resultElements.add(nextComposite);
        return new DmnVariableComposite(resultElements);
    }

    /**
     * Needs at least one candidate, because on an empty set the first iterator.next() throws
     * NoSuchElementException. The first result's asVariableObject seeds the fold, and each later
     * result is combined into it in insertion order.
     */
    @Override
    public DmnObject resolveFully(String msgName) {
        Iterator<DmnComposite> iterator = elements.iterator(); 
        DmnComposite first = iterator.next();
        DmnVariableObject result = first.resolveFully(msgName).asVariableObject();
        while (iterator.hasNext()) {
            DmnComposite next = iterator.next();
            result = result.combineWith(next.resolveFully(msgName).asVariableObject());
        }
        return result;
    }

    /**
     * Runs the same fold as resolveFully, using resolvePartially on each candidate.
     */
    @Override
    public DmnObject resolvePartially(String msgName) {
        Iterator<DmnComposite> iterator = elements.iterator(); 
        DmnComposite first = iterator.next();
        DmnVariableObject result = first.resolvePartially(msgName).asVariableObject();
        while (iterator.hasNext()) {
            DmnComposite next = iterator.next();
            result = result.combineWith(next.resolvePartially(msgName).asVariableObject());
        }
        return result;
    }

    @Override
    public DmnComposite condense() {
        if (elements.size() == 1) {
            return elements.iterator().next();
        }
        return this;
    }

    @Override
    public DmnComposite join(DmnComposite other) {
        return combineWith(other).condense();
    }
}
