package com.zenvolor.util.collections.unmodifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A class that represents a {@link Collection} with all the functions of this
 * collection's interface available, except for modifying functions.
 * 
 */
public class UnmodifiableCollection<E> implements Collection<E>, Unmodifiable {

	/**
	 * The internal representation of the collection that is only accessed for
	 * read functions.
	 */
	protected Collection<E> readOnly;

	/**
	 * The factory function that should be used to create an unmodifiable collection instance.
	 * 
	 * @param source
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 * @return an instance of the necessary object
	 */
	public static <E> UnmodifiableCollection<E> create(Collection<E> source) {
		return new UnmodifiableCollection<E>(source);
	}

	/**
	 * protected constructor for subclasses that initialize the readOnly
	 * element themselves.
	 */
	protected UnmodifiableCollection() {
	}

	/**
	 * Create a collection that just delegates all read operations to another
	 * collection which serves as a source for functions to be executed.
	 * 
	 * @param source
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 */
	public UnmodifiableCollection(Collection<E> source) {
		super();
		// A null source yields an empty, immutable view rather than a NullPointerException on
		// later reads.
		if (source == null) {
			// In case the parameter is null, use an empty list
			this.readOnly = Collections.emptyList();
		} else {
			// The wrapper keeps a view, not a copy; later changes to source show through every
			// read method.
			this.readOnly = Collections.unmodifiableCollection(source);
		}
	}

	/*
	 * Declaration of the read-only functions.
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#size()
	 */
	@Override
	public int size() {
		return readOnly.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return readOnly.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		return readOnly.contains(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		// The iterator comes from the unmodifiable view, so its remove also throws
		// UnsupportedOperationException.
		return readOnly.iterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#toArray()
	 */
	@Override
	public Object[] toArray() {
		return readOnly.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		return readOnly.toArray(a);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		return readOnly.containsAll(c);
	}

	/*
	 * Declaration of the modifying functions. They do simply not work.
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	@Override
	public boolean add(E e) {
		return readOnly.add(e);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		return readOnly.remove(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends E> c) {
		return readOnly.addAll(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		return readOnly.removeAll(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		return readOnly.retainAll(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Collection#clear()
	 */
	@Override
	public void clear() {
		readOnly.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.readOnly.toString();
	}

}
