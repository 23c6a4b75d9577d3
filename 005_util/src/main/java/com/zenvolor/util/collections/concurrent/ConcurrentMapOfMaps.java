package com.zenvolor.util.collections.concurrent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A special case of a {@link ConcurrentMap} that maps a {@link ConcurrentMap}
 * to every key.
 * 
 * If you need a thread-safe map which stores its values in a bounded way, have
 * a look at {@link SimpleBoundedConcurrentMapOfMaps}.
 * 
 * @param <K1>The type of the first dimension's keys
 * @param <K2>The type of the second dimension's keys
 * @param <V>The type of the values
 * 
 */
public class ConcurrentMapOfMaps<K1, K2, V> extends ConcurrentHashMap<K1, ConcurrentMap<K2, V>> {

	private static final long serialVersionUID = 7894597025272843596L;
	
	/**
	 * The default constructor
	 */
	public ConcurrentMapOfMaps() {
		super();
	}

	/**
	 * @param initialCapacity
	 * @param loadFactor
	 * @param concurrencyLevel
	 */
	public ConcurrentMapOfMaps(int initialCapacity, float loadFactor,
			int concurrencyLevel) {
		super(initialCapacity, loadFactor, concurrencyLevel);
	}

	/**
	 * @param initialCapacity
	 * @param loadFactor
	 */
	public ConcurrentMapOfMaps(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * @param initialCapacity
	 */
	public ConcurrentMapOfMaps(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @param m
	 */
	public ConcurrentMapOfMaps(Map<? extends K1, ? extends ConcurrentMap<K2, V>> m) {
		super(m);
	}

	/**
	 * This method puts the <code>value</code> with the key <key2> into the
	 * sub-map stored for the key <code>key1</code>. If no sub-map for
	 * <code>key1</code> has been clarified, yet, the sub-map is created
	 * transparently for the caller and {@link ConcurrentHashMap} is used for
	 * that.
	 * 
	 * @param key1
	 *            The top level key.
	 * @param key2
	 *            The key for the sub-collection.
	 * @param val
	 *            The value that will be added to the sub-collection
	 *            corresponding to <code>key1</code>
	 */
	public V put(K1 key1, K2 key2, V val) {
		// Because getMap creates the sub-map on demand, this call leaves an entry for key1 in
		// place even after the inner put.
		return getMap(key1).put(key2, val);
	}

	/**
	 * This method puts the <code>value</code> with the key <key2> into the
	 * sub-map stored for the key <code>key1</code> if no such mapping exists
	 * yet. If no sub-map for <code>key1</code> has been clarified, yet, the
	 * sub-map is created transparently for the caller and a thread-safe
	 * implementation is used for that. See {@link ConcurrentHashMap} for
	 * further details.
	 * 
	 * @param key1
	 *            The top level key.
	 * @param key2
	 *            The key for the sub-collection.
	 * @param val
	 *            The value that will be added to the sub-collection
	 *            corresponding to <code>key1</code>
	 * 
	 * @return null if there was no value for <code>key2</code>, otherwise the
	 *         current value for <code>key2</code>.
	 */
	public V putIfAbsent(K1 key1, K2 key2, V val) {
		return getMap(key1).putIfAbsent(key2, val);
	}

	/**
	 * This method retrieves the value for the key <key2> from the sub-map stored
	 * for the key <code>key1</code>. If no sub-map for <code>key1</code> has been
	 * clarified, yet, the sub-map is created transparently for the caller and
	 * {@link ConcurrentHashMap} is used for that.
	 * 
	 * 
	 * @param key1
	 *            The top level key.
	 * @param key2
	 *            The key for the sub-collection.
	 * 
	 * @return The value associated with <code>key2</code> or <code>null</code>
	 *         if there exists no mapping associated with <code>key2</code>.
	 */
	public V get(K1 key1, K2 key2) {
		// A lookup for an unknown key1 still creates and stores an empty sub-map, so reads grow
		// the outer map.
		return getMap(key1).get(key2);
	}
	
	/**
	 * Returns the sub-map for key1, creating and registering one when absent, so the result is
	 * never null. When two threads race, both may build a map, but only the one stored by
	 * putIfAbsent is returned to either, so writes never land in a discarded map.
	 */
	protected ConcurrentMap<K2, V> getMap(K1 key1) {
		ConcurrentMap<K2, V> map = get(key1);
		//  Since
		// many threads may try to create the sub-map, we allocate the resources
		// and then ask the super-map with a putIfAbsent command.
		if(map == null) {
			ConcurrentMap<K2, V> newMap = createMap();
			// putIfAbsent returns null only to the thread whose map was stored; every other thread
			// gets the map already present and drops its own.
			map = putIfAbsent(key1, newMap);
			// So, for a lucky thread it could be null, for others only the
			// raised value will be not null
			if(map == null) {
				map = newMap;
			}
		}
		return map;
	}
	
	
	/**
	 * checks if the inner map contains the key
	 * @param key1 key of the outer map
	 * @param key2 key of the inner map
	 * @return true if contains the given key
	 */
	public boolean containsKey(K1 key1, K2 key2) {
		// Checks key1 before reading so that a lookup for an unknown key1 creates no sub-map,
		// unlike get(key1, key2).
		if (containsKey(key1)) {
			// Between containsKey and get another thread may remove key1, in which case x is null
			// here.
			ConcurrentMap<K2, V> x = get(key1);
			return x != null && x.containsKey(key2);
		} else {
			return false;
		}
	}

	/**
	 * Iterates over the map and collects all values into a list. Does not
	 * de-duplicate anything.
	 * 
	 * The order of the collection is determined by the underlying data
	 * structures.
	 * 
	 * @return the list of all values that have been stored in this 2-level map.
	 */
	public Collection<V> getAllValues() {
		// The list is a snapshot built while other threads may write; ConcurrentHashMap iteration
		// never throws ConcurrentModificationException, but values added or removed during the
		// loop may or may not appear.
		LinkedList<V> target = new LinkedList<V>();
		for(ConcurrentMap<K2, V> map: values()) {
			for(V value: map.values()) {
				target.add(value);
			}
		}
		return target;
	}

	/**
	 * Factory hook used by getMap; subclasses may return another ConcurrentMap type, and every
	 * sub-map is created through it.
	 */
	protected ConcurrentMap<K2, V> createMap() {
		return new ConcurrentHashMap<K2, V>();
	}
}
