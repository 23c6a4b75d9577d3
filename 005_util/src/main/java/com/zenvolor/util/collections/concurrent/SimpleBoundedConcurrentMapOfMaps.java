package com.zenvolor.util.collections.concurrent;

import com.zenvolor.util.tuple.Pair;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A {@link ConcurrentMapOfMaps} that keeps at most a given number of values
 * stored through {@link #put(Object, Object, Object)}. When the bound is
 * exceeded, the value of the least recently put key pair is removed.
 */
public class SimpleBoundedConcurrentMapOfMaps<K1,K2,V> extends ConcurrentMapOfMaps<K1,K2,V>{

	private static final long serialVersionUID = -8588601355805611748L;
	/**
	 * Keeps pairs in insertion order, oldest first; a pair put again is moved to the tail. This
	 * queue is not thread-safe, so put is synchronized while using it.
	 */
	private Queue<Pair<K1,K2>> addedKeysQueue;
	private int maxNumberOfValues;
	
	/**
	 * Creates a map bounded to the given number of values.
	 * 
	 * @param maxElements
	 *            number of maximum values
	 */
	public SimpleBoundedConcurrentMapOfMaps(int maxElements) {
		super();
		this.maxNumberOfValues = maxElements;
		// Sized one above the bound because put adds a pair before evicting, so the queue briefly
		// holds maxElements + 1 entries.
		addedKeysQueue = new ArrayDeque<Pair<K1,K2>>(maxElements + 1);
	}
	
	@Override
	public synchronized V put(K1 key1, K2 key2, V value) {
		Pair<K1, K2> compositeKey = Pair.of(key1, key2);
		// if the current key set already contains this pair of keys, remove it.
		if (addedKeysQueue.contains(compositeKey)) {
			addedKeysQueue.remove(compositeKey);
		}

		addedKeysQueue.add(compositeKey);

		if (addedKeysQueue.size() > maxNumberOfValues) {
			Pair<K1, K2> p = addedKeysQueue.remove();
			// Eviction goes through getMap, which recreates an empty sub-map if the old one is
			// gone; emptied sub-maps stay in the outer map.
			super.getMap(p.getLeft()).remove(p.getRight());
		}

		return super.put(key1, key2, value);
	}
	
	/**
	 * the current number of inner map entries
	 */
	@Override
	public int size() {
		// Counts inner values rather than outer keys, walking every sub-map on each call, so it
		// costs time linear in the stored values.
		return getAllValues().size();
	}

}
