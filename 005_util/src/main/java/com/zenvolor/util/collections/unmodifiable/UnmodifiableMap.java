package com.zenvolor.util.collections.unmodifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Class for read-only access to a map. 
 * 
 */
public class UnmodifiableMap<K,V> implements Unmodifiable, Map<K,V> {

	/**
	 * The internal representation of the map that is only accessed for
	 * read functions.
	 */
	protected Map<K,V> readOnly;
	
	/**
	 * Creates an unmodifiable view of the given map.
	 * @param map the map that should be wrapped
	 * @return the constructed instance
	 */
	public static <K,V> UnmodifiableMap<K,V> create(Map<K, V> map) {
		return new UnmodifiableMap<K,V>(map);
	}

	
	/**
	 * Creates a map that just delegates all read operations to another
	 * map which serves as a source for functions to be executed.
	 * 
	 * @param source
	 *            the map that serves as a source for all kinds of read
	 *            operations
	 */
	public UnmodifiableMap(Map<? extends K,? extends V> source) {
		super();
		if (source == null) {
			// In case the parameter is null, use an empty map
			this.readOnly = Collections.emptyMap();
		} else {
			// Reads pass through to source, so the result shows its later changes; keySet, values
			// and entrySet come back read-only too.
			this.readOnly = Collections.unmodifiableMap(source);
		}
	}

	/*
	 * read functions
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		return readOnly.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return readOnly.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		return readOnly.containsKey(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		return readOnly.containsValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public V get(Object key) {
		return readOnly.get(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set<K> keySet() {
		return readOnly.keySet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection<V> values() {
		return readOnly.values();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// Entries from this set reject setValue, so values cannot be changed through them.
		return readOnly.entrySet();
	}

	/*
	 * modifying functions; they fail since the inner map is unmodifiable
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public V put(K key, V value) {
		return readOnly.put(key, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public V remove(Object key) {
		return readOnly.remove(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		readOnly.putAll(m);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		readOnly.clear();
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
