package com.zenvolor.util.collections.unmodifiable;

import java.util.Collections;
import java.util.Set;

/**
 * A class that represents a {@link Set} with all the functions of this
 * collection's interface available, except for modifying functions.
 * 
 */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Unmodifiable, Set<E> {

	/**
	 * The factory function that should be used to create an unmodifiable set instance.
	 * 
	 * @param set
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 * @return an instance of the necessary object
	 */
	public static <E> UnmodifiableSet<E> create(Set<E> set) {
		return new UnmodifiableSet<E>(set);
	}

	/**
	 * Create a collection that just delegates all read operations to another
	 * collection which serves as a source for functions to be executed.
	 * 
	 * @param source
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 */
	public UnmodifiableSet(Set<E> source) {
		super();
		if (source == null) {
			// In case the parameter is null, use an empty set
			this.readOnly = Collections.emptySet();
		} else {
			// readOnly always holds a Set here, so contains and equality follow set rules; equals
			// and hashCode delegate to it.
			this.readOnly = Collections.unmodifiableSet(source);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o == this || readOnly.equals(o);
	}

	@Override
	public int hashCode() {
		return readOnly.hashCode();
	}

}
