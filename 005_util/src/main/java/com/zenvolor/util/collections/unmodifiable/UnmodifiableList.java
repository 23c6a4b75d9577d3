package com.zenvolor.util.collections.unmodifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * A class that represents a {@link List} with all the functions of this
 * collection's interface available, except for modifying functions.
 * 
 */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements
		List<E> {

	/**
	 * The factory function that should be used to create an unmodifiable list instance.
	 * 
	 * @param list
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 * @return an instance of the necessary object
	 */
	public static <E> UnmodifiableList<E> create(List<E> list) {
		return new UnmodifiableList<E>(list);
	}

	/**
	 * Create a collection that just delegates all read operations to another
	 * collection which serves as a source for functions to be executed.
	 * 
	 * @param source
	 *            the collection that serves as a source for all kinds of read
	 *            operations
	 */
	public UnmodifiableList(List<E> source) {
		// The parameterless super constructor leaves readOnly unset, so it has to be assigned
		// here; it always holds a List, which the casts below depend on.
		super();
		if (source == null) {
			// In case the parameter is null, use an empty list
			this.readOnly = Collections.emptyList();
		} else {
			// Wrapping with unmodifiableList keeps the random access and positional reads that the
			// casts below need.
			this.readOnly = Collections.unmodifiableList(source);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		// The index is ignored, but the unmodifiable view throws UnsupportedOperationException
		// before any position would matter.
		return ((List<E>) this.readOnly).addAll(c);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#get(int)
	 */
	@Override
	public E get(int index) {
		return ((List<E>) this.readOnly).get(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#set(int, java.lang.Object)
	 */
	@Override
	public E set(int index, E element) {
		return ((List<E>) this.readOnly).set(index, element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, E element) {
		((List<E>) this.readOnly).add(index, element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#remove(int)
	 */
	@Override
	public E remove(int index) {
		return ((List<E>) this.readOnly).remove(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	@Override
	public int indexOf(Object o) {
		return ((List<E>) this.readOnly).indexOf(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	@Override
	public int lastIndexOf(Object o) {
		return ((List<E>) this.readOnly).lastIndexOf(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#listIterator()
	 */
	@Override
	public ListIterator<E> listIterator() {
		// List iterators from the view reject set, add and remove.
		return ((List<E>) this.readOnly).listIterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#listIterator(int)
	 */
	@Override
	public ListIterator<E> listIterator(int index) {
		return ((List<E>) this.readOnly).listIterator(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#subList(int, int)
	 */
	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		// The sublist is also a read-only view backed by the source list.
		return ((List<E>) this.readOnly).subList(fromIndex, toIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		return o == this || this.readOnly.equals(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.List#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.readOnly.hashCode();
	}

}
