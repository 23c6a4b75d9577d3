/*
 * Returns one element from each inner list per call, stepping like an odometer: the first list's
 * index changes fastest, and wrapping to 0 carries into the next list.
 */
package com.zenvolor.util.combinatorics;

import java.util.ArrayList;
import java.util.List;

public class CombinationEnumerator<X> {
	private final List<List<X>> allElements;
	private final List<Integer> iterationCounters;

	public CombinationEnumerator(List<List<X>> allElements) {
		this.allElements = allElements;
		this.iterationCounters = new ArrayList<Integer>(this.allElements.size());
		// Starting at -1 makes the first call step to index 0, so it returns the combination of
		// all first elements.
		this.iterationCounters.add(-1);
		for (int i = 1; i < this.allElements.size(); i++) {
			this.iterationCounters.add(0);
		}
	}

	public List<X> getNextCombination() {
		final List<X> result = new ArrayList<X>(this.allElements.size());
		int listNr = 0;
		boolean overflow = true;
		for (final List<X> currentList : this.allElements) {
			int indexToUse = this.iterationCounters.get(listNr);
			if (overflow) {
				if (indexToUse < currentList.size() - 1) {
					indexToUse++;
					this.iterationCounters.set(listNr, indexToUse);
					overflow = false;
				} else {
					indexToUse = 0;
					this.iterationCounters.set(listNr, indexToUse);
				}
			}
			result.add(currentList.get(indexToUse));
			listNr++;
		}
		// If overflow is still true, every list wrapped, so the enumeration is finished and null
		// is returned.
		return (overflow) ? null : result;
	}

}
