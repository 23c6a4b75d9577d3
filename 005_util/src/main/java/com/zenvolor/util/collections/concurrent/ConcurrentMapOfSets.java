package com.zenvolor.util.collections.concurrent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This is a concurrent map implementation which maps from a key to a
 * {@link Set}. Note that there may be no way of creating a mapping to
 * <code>null</code>.
 * 
 * For a similar variant of the structure see {@link ConcurrentMapOfMaps}.
 * 
 * @param <K>
 *            the type of the keys
 * @param <V>
 *            the type of the values in the corresponding set
 */
public class ConcurrentMapOfSets<K, V> extends ConcurrentHashMap<K, CopyOnWriteArraySet<V>> {
	
	private static final long serialVersionUID = -6503366276689508891L;
	
	/**
	 * The default constructor
	 */
	public ConcurrentMapOfSets() {
		super();
	}

	/**
	 * @param initialCapacity
	 * @param loadFactor
	 * @param concurrencyLevel
	 */
	public ConcurrentMapOfSets(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor, concurrencyLevel);
	}

	/**
	 * @param initialCapacity
	 * @param loadFactor
	 */
	public ConcurrentMapOfSets(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * @param initialCapacity
	 */
	public ConcurrentMapOfSets(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @param m
	 */
	public ConcurrentMapOfSets(Map<? extends K, ? extends CopyOnWriteArraySet<V>> m) {
		super(m);
	}

	/**
	 * Adds value to the set for key, creating the set on first use with the same putIfAbsent race
	 * handling as getMap. Returns false when the value was already in the set.
	 */
	public boolean putToCorrectSet(K key, V value) {
		CopyOnWriteArraySet<V> collection = get(key);
		//  Since
		// many threads may try to create the sub-set, we allocate the resources
		// and then ask the super-map with a putIfAbsent command.
		if(collection == null) {
			CopyOnWriteArraySet<V> newCollection = createSet();
			// Only the thread whose set was stored sees null here; others get the existing set and
			// discard their own.
			collection = putIfAbsent(key, newCollection);
			// So, for a lucky thread it could be null, for others only the
			// raised value will be not null
			if(collection == null) {
				collection = newCollection;
			}
		}
		// The CopyOnWriteArraySet handles concurrent adds without any
		// synchronization needs from the client's side
		return collection.add(value);
	}

	/**
	 * Stores given {@link Collection} in the correct {@link CopyOnWriteArraySet} 
	 * @param key - map key
	 * @param values - collection to store
	 * @return returns true if the set changed as a result of the call
	 */
	public boolean putAllToCorrectSet(K key, Collection<V> values) {
		// Same creation logic as putToCorrectSet; returns true if at least one value was new to
		// the set.
		CopyOnWriteArraySet<V> collection = get(key);
		//  Since
		// many threads may try to create the sub-set, we allocate the resources
		// and then ask the super-map with a putIfAbsent command.
		if(collection == null) {
			CopyOnWriteArraySet<V> newCollection = createSet();
			collection = putIfAbsent(key, newCollection);
			// So, for a lucky thread it could be null, for others only the
			// raised value will be not null
			if(collection == null) {
				collection = newCollection;
			}
		}
		// The CopyOnWriteArraySet handles concurrent adds without any
		// synchronization needs from the client's side
		return collection.addAll(values);
	}

	/**
	 * Iterates over the map and collects all values into a list. Does not
	 * de-duplicate values that are stored under different keys.
	 * 
	 * The order of the collection is determined by the underlying data
	 * structures.
	 * 
	 * @return the list of all values that have been stored in the sets of this map.
	 */
	public Collection<V> getAllValues() {
		// Values present in several sets appear once per set; within one set a value appears once.
		LinkedList<V> target = new LinkedList<V>();
		for(Set<V> set: values()) {
			for(V value: set) {
				target.add(value);
			}
		}
		return target;
	}

	/**
	 * Factory hook for every set stored through putToCorrectSet and putAllToCorrectSet.
	 */
	protected CopyOnWriteArraySet<V> createSet() {
		return new CopyOnWriteArraySet<V>();
	}

	/**
	 * True both when key has no set and when its set has become empty, so callers need not tell
	 * the two apart.
	 */
	public boolean isNullOrEmptyForKey(K key) {
		Set<V> someSet = get(key);
		return someSet == null || someSet.isEmpty();
	}

}
