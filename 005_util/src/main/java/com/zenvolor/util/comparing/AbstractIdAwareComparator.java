package com.zenvolor.util.comparing;

import com.zenvolor.util.ObjectUtils;

import java.util.Comparator;

/**
 * Compares objects by a field and, if two objects are equal on that field, by their ID. The whole result is inverted
 * if the inverse flag is set.
 *
 * @param <T>
 *            the type of the objects to compare
 * @param <K>
 *            the type of the field to compare those objects on
 * @param <V>
 *            the type of the unique instance identifier of the object
 */
public abstract class AbstractIdAwareComparator<T, K extends Comparable<K>, V extends Comparable<V>> implements
		Comparator<T> {

	/**
	 * Despite its name, this flag inverts the whole result, including the field comparison.
	 */
	boolean inverseIdSort = false;

	public AbstractIdAwareComparator() {
		// default constructor
	}

	public AbstractIdAwareComparator(final boolean inverse) {
		this.inverseIdSort = inverse;
	}

	public abstract K getCompareFieldOfObject(final T obj);

	public abstract V getIdOfObject(final T obj);

	@Override
	public int compare(final T o1, final T o2) {
		// If the fields compare equal, the IDs break the tie, so objects with distinct IDs are
		// never equal.
		int compareResult = ObjectUtils.compare(this.getCompareFieldOfObject(o1), this.getCompareFieldOfObject(o2));

		if (compareResult == 0) {
			// fall back to the IDs if the compare fields are equal
			compareResult = ObjectUtils.compare(this.getIdOfObject(o1), this.getIdOfObject(o2));
		}

		// Multiplying by -1 reverses the order. This holds as long as the compare result is never
		// Integer.MIN_VALUE.
		return compareResult * this.getOrderFactor();
	}

	private int getOrderFactor() {
		return this.inverseIdSort ? -1 : 1;
	}
}
