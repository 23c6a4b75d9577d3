/*
 * Represents a logical value that may be several truth values at once, and applies logical
 * operators to every candidate. Binary operators accept a plain DmnBoolean or another
 * DmnVariableBoolean and throw IllegalStateException for anything else. Against a variable
 * operand, they pair each candidate here with each candidate there. The and operators fold their
 * results through condensedLogical, while or and not always return a wrapped DmnVariableBoolean.
 * The all and any queries fold the candidates' own answers, so nested variables are handled
 * recursively.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DmnVariableBoolean extends DmnVariableAbstractObject<DmnLogical> implements DmnLogical {

    public DmnVariableBoolean(DmnLogical... values) {
        super(values);
    }

    private DmnVariableBoolean(Collection<DmnLogical> values) {
        super(values);
    }

    /**
     * Shared by the variable types to fold per-candidate results. A list holding exactly one
     * result returns it as is; zero or several results are wrapped, and the set then drops equal
     * duplicates. An empty input therefore yields an empty DmnVariableBoolean.
     */
    public static DmnLogical condensedLogical(Collection<DmnLogical> logicals) {
        if (logicals.size() == 1) {
            return logicals.iterator().next();
        }
        return new DmnVariableBoolean(logicals);
    }

    /**
     * A logical known to be either TRUE or FALSE, held in that order.
     */
    public static DmnVariableBoolean trueOrFalse() {
        return new DmnVariableBoolean(DmnBoolean.TRUE, DmnBoolean.FALSE);
    }

    /**
     * Builds a new object with nextLogical's values appended and leaves this one unchanged. A
     * variable operand contributes its candidates rather than itself, so the result stays one
     * level deep.
     */
    @Override
    public DmnVariableBoolean combineWith(DmnLogical nextLogical) {
        List<DmnLogical> resultElements = new ArrayList<>(elements);
        if (nextLogical instanceof DmnBoolean) {
            resultElements.add((DmnBoolean)nextLogical);
        }
        else if (nextLogical instanceof DmnVariableBoolean) {
            resultElements.addAll(((DmnVariableBoolean)nextLogical).elements);
        }
        else throw new IllegalStateException();
        return new DmnVariableBoolean(resultElements);
    }

    /**
     * Chooses the helper by the runtime type of other; any other DmnLogical implementation is
     * rejected.
     */
    @Override
    public DmnLogical and(DmnLogical other) {
        if (other instanceof DmnBoolean) return andBoolean((DmnBoolean)other);
        if (other instanceof DmnVariableBoolean) return andVariableBoolean((DmnVariableBoolean) other);
        throw new IllegalStateException();
    }
    
    @Override
    public DmnLogical and(DmnBoolean other) {
        return andBoolean(other);
    }

    private DmnLogical andBoolean(DmnBoolean other) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnLogical logical : elements) {
            result.add(logical.and(other));
        }
        return condensedLogical(result);
    }

    /**
     * Cross product of both candidate sets: with 2 candidates here and 3 in other, 6 pairwise
     * results are computed. Since the list holds more than one result, condensedLogical wraps
     * them, and the set then drops the equal ones.
     */
    private DmnLogical andVariableBoolean(DmnVariableBoolean other) {
        List<DmnLogical> result = new ArrayList<>();
        for (DmnLogical logical : this.elements) {
            for (DmnLogical otherLogical : other.elements) {
                result.add(logical.and(otherLogical));
            }
        }
        return condensedLogical(result);
    }

    @Override
    public DmnLogical or(DmnLogical other) {
        if (other instanceof DmnBoolean) return orBoolean((DmnBoolean)other);
        if (other instanceof DmnVariableBoolean) return orVariableBoolean((DmnVariableBoolean)other);
        throw new IllegalStateException();
    }
    
    @Override
    public DmnLogical or(DmnBoolean other) {
        return orBoolean(other);
    }
    
    /**
     * Applies the same per-candidate step as andBoolean, but the result is always wrapped, even
     * for a single candidate.
     */
    private DmnVariableBoolean orBoolean(DmnBoolean other) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnLogical logical : elements) {
            result.add(logical.or(other));
        }
        return new DmnVariableBoolean(result);
    }

    /**
     * Pairs every candidate with every candidate of other, as andVariableBoolean does, and keeps
     * the result wrapped.
     */
    private DmnVariableBoolean orVariableBoolean(DmnVariableBoolean other) {
        List<DmnLogical> result = new ArrayList<>();
        for (DmnLogical logical : this.elements) {
            for (DmnLogical otherLogical : other.elements) {
                result.add(logical.or(otherLogical));
            }
        }
        return new DmnVariableBoolean(result);
    }

    /**
     * Negates each candidate; the result stays wrapped even when only one candidate exists.
     */
    @Override
    public DmnLogical not() {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnLogical logical : elements) {
            result.add(logical.not());
        }
        return new DmnVariableBoolean(result);
    }

    /**
     * True only when every candidate is all true, so an empty object gives true; allFalse below
     * follows the same rule.
     */
    @Override
    public boolean allTrue() {
        boolean result = true;
        for(DmnLogical logical : elements) {
            result &= logical.allTrue();
        }
        return result;
    }

    @Override
    public boolean allFalse() {
        boolean result = true;
        for(DmnLogical logical : elements) {
            result &= logical.allFalse();
        }
        return result;
    }

    /**
     * True once any candidate reports a true value, so an empty object gives false; anyFalse works
     * the same way.
     */
    @Override
    public boolean anyTrue() {
        boolean result = false;
        for(DmnLogical logical : elements) {
            result |= logical.anyTrue();
        }
        return result;
    }

    @Override
    public boolean anyFalse() {
        boolean result = false;
        for(DmnLogical logical : elements) {
            result |= logical.anyFalse();
        }
        return result;
    }

    @Override
    public DmnLogical condense() {
        if (elements.size() == 1) {
            return elements.iterator().next();
        }
        return this;
    }

    /**
     * Calls combineWith and then condense. For example, joining an empty object with TRUE builds a
     * set holding only TRUE, and condense returns TRUE itself.
     */
    @Override
    public DmnLogical join(DmnLogical other) {
        return combineWith(other).condense();
    }    
}
