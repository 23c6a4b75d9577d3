/*
 * Holds a set of possible DMN values that one variable may take, and answers queries by asking
 * each candidate in turn. Subclasses supply combineWith and the typed operations, while this base
 * keeps the candidates in an insertion-ordered set, so equal values collapse and the order of
 * first appearance is kept. Match results from every candidate are folded through
 * DmnVariableBoolean.condensedLogical, which hands back a lone result unwrapped. Jackson writes
 * the candidates under the property "value", and the type name "list" tags the object where type
 * names are used.
 */
package com.zenvolor.dmn.data.variable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.wildcards.DmnAnyObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

@JsonTypeName("list")
abstract class DmnVariableAbstractObject<T extends DmnObject> extends DmnAbstractObject implements DmnVariableObject<T> {

    /**
     * Candidate values, kept in a LinkedHashSet so that re-adding an equal value is ignored and
     * the order of first insertion is kept. Jackson skips the field itself because getValue
     * already exposes it.
     */
    @JsonIgnore
    protected Set<T> elements = new LinkedHashSet<>();
    
    /**
     * Returns the backing set itself, not a copy, so changes made through it alter this object.
     */
    @JsonProperty("value")
    public Collection<T> getValue() {
        return elements;
    }

    /**
     * Each argument is added in order, and repeated equal values keep only their first position.
     */
    @SafeVarargs
    public DmnVariableAbstractObject(T... dmnObjects) {
        elements.addAll(Arrays.asList(dmnObjects));
    }
    
    protected DmnVariableAbstractObject(Collection<T> allObjects) {
        elements.addAll(new ArrayList<>(allObjects));
    }
    
    /**
     * Flattens the candidates into a plain list, leaving out wildcard DmnAnyObject and DmnNull
     * entries; when only such entries are held, the list comes back empty.
     */
    @Override
    public List<DmnObject> asEntireEvaluationResult() {
        List<DmnObject> result = new ArrayList<>();
        for (DmnObject dmnObject : asList()) {
            boolean isAny = dmnObject instanceof DmnAnyObject;
            boolean isNull = dmnObject instanceof DmnNull;
            if (isAny || isNull) {
                continue;
            }
            result.add(dmnObject);
        }
        return result;
    }
    
    /**
     * Returns a fresh copy, so callers may change it without touching the set.
     */
    @Override
    public List<DmnObject> asList() {
        return new ArrayList<>(elements);
    }

    /**
     * True when any candidate reports a null; an empty set gives false.
     */
    @Override
    public boolean containsNull() {
        return elements.stream().anyMatch(obj -> obj.containsNull());
    }

    @Override
    public DmnVariableObject<T> asVariableObject() {
        return this;
    }

    @Override
    public boolean isIndefinite() {
        return true;
    }

    /**
     * Each candidate is matched against other on its own. With one candidate its result comes back
     * bare. With several, the results are wrapped in a DmnVariableBoolean, whose set drops equal
     * outcomes.
     */
    @Override
    public DmnLogical matches(DmnObject other) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnObject obj : elements) {
            result.add(obj.matches(other));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    @Override
    public DmnLogical isMatchedBy(Expression expr, Session session) {
        List<DmnLogical> result = new ArrayList<>();
        for(DmnObject obj : elements) {
            result.add(obj.isMatchedBy(expr, session));
        }
        return DmnVariableBoolean.condensedLogical(result);
    }

    /**
     * Unlike matches, this compares the whole candidate set at once through equals, so the answer
     * is always a single DmnBoolean.
     */
    @Override
    public DmnLogical isEqualTo(DmnObject other) {
        return new DmnBoolean(equals(other));
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + elements.toString();
    }
    
    /**
     * Two objects are equal only when they have the same concrete class and equal candidate sets;
     * set equality ignores insertion order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DmnVariableAbstractObject<T> other = (DmnVariableAbstractObject<T>) obj;
        if (elements == null) {
            if (other.elements != null) {
                return false;
            }
        } else if (!elements.equals(other.elements)) {
            return false;
        }
        return true;
    }

    /**
     * A one-candidate set gives back that candidate, while empty and larger sets are returned as
     * they are.
     */
    @Override
    public DmnObject condense() {
        if (elements.size() == 1) {
            return elements.iterator().next();
        }
        return this;
    }

    @Override
    public DmnObject replaceNullValuesWithNullObjects() {
        return this;
    }
    
    /**
     * Renders each candidate as its own DMN string, joined by " | " inside brackets, for example
     * [a | b]; an empty set gives [].
     */
    @Override
    public DmnString asDmnString() {
        StringBuilder valueSb = new StringBuilder();
        valueSb.append("[");
        StringJoiner joiner = new StringJoiner(" | ");
        for (DmnObject dmnObject : asList()) {
            joiner.add(dmnObject.asDmnString().getValue());
        }
        valueSb.append(joiner);
        valueSb.append("]");
        return new DmnString(valueSb.toString());
    }
}
