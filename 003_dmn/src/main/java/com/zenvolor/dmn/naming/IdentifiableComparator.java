package com.zenvolor.dmn.naming;

import com.zenvolor.util.Identifiable;

import java.util.Comparator;

/**
 * A comparator that compares two identifiable objects by the lexicographic
 * order of their identifiers.
 */
public class IdentifiableComparator implements Comparator<Identifiable> {

    @Override
    public int compare(Identifiable o1, Identifiable o2) {
        // Ids are compared with String.compareTo, so ordering is case sensitive and a null id
        // throws.
        return o1.getId().compareTo(o2.getId());
    }
}
