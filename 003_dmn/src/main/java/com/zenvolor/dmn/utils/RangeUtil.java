package com.zenvolor.dmn.utils;

import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.RangeBound;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RangeUtil<T extends Comparable<T>> {

	/**
	 * Splits possibly overlapping ranges into disjoint pieces by sorting all bounds and emitting
	 * one range between each pair of neighbouring bounds. An empty input list yields an empty
	 * result.
	 */
	public List<Range<T>> getDisjointRanges(List<Range<T>> rangeList) {
		List<RangeBound<T>> bounds = new LinkedList<RangeBound<T>>();

		for (Range<T> range : rangeList) {
			addRangeBound(range.getLeftBound(), bounds);
			addRangeBound(range.getRightBound(), bounds);
		}

		Collections.sort(bounds);
		
		// Both passes rely on the list being sorted first; the correction only inspects the last
		// two entries.
		removeAdditionalBounds(bounds);
		correctRightEndOfBounds(bounds);

		List<Range<T>> result = new LinkedList<Range<T>>();

		for (int i = 0; i < bounds.size() - 1; i++) {
			RangeBound<T> currentBound = bounds.get(i);
			RangeBound<T> nextBound = bounds.get(i + 1);

			if (currentBound.isLeft()) {
				RangeBound<T> rightBound;
				if (nextBound.isLeft()) {
					// A following left bound becomes a right bound with flipped openness, so the
					// piece ends exactly where the next piece starts without sharing a point.
					rightBound = new RangeBound<T>(nextBound.getValue(), RangeBound.Side.RIGHT, !nextBound.isOpen());
				} else {
					// A right bound at or before an open-right endpoint would describe an empty
					// piece, so it is skipped unless both ends are open at the same value.
					if (currentBound.getValue().compareTo(nextBound.getValue()) >= 0 && nextBound.isOpen()) {
						if (currentBound.getValue().equals(nextBound.getValue()) && currentBound.isOpen() && nextBound.isOpen()) {
							// Assumes an earlier range was already added; with an empty result
							// this throws IndexOutOfBoundsException.
							Range<T> previousRange = result.get(result.size() - 1); 
							previousRange.getRightBound().setOpen(true);
							currentBound.setOpen(false);
							nextBound.setOpen(false);
							rightBound = nextBound;
						} else {
							continue;
						}
					}
					else {
						rightBound = nextBound;
					}
				}
				result.add(new Range<T>(currentBound, rightBound));
			} else {
				if (currentBound.getValue().equals(nextBound.getValue()) && nextBound.isLeft()) {
					// skip the empty gap between a right bound and a left bound of the same value
				} else {
					// A gap after a right bound starts with the flipped openness of that bound, so
					// the point it covered is not counted twice.
					RangeBound<T> leftBound = new RangeBound<T>(currentBound.getValue(), RangeBound.Side.LEFT, !currentBound.isOpen());
					RangeBound<T> rightBound;
					if (nextBound.isLeft()) {
						rightBound = new RangeBound<T>(nextBound.getValue(), RangeBound.Side.RIGHT, !nextBound.isOpen());
					} else {
						rightBound = nextBound;
					}
					result.add(new Range<T>(leftBound, rightBound));
				}
			}

		}
		
		
		return result;
	}

	
	// Keeps at most two consecutive bounds with the same value in the sorted bounds list.
	// Further bounds with that value would only create empty ranges.
	private void removeAdditionalBounds(List<RangeBound<T>> bounds) {
		List<RangeBound<T>> toRemove = new LinkedList<RangeBound<T>>();
		int count = 0;
		for (int i = 0; i < bounds.size(); i++) {
			RangeBound<T> currentBound = bounds.get(i);
			if (i > 0) {
				RangeBound<T> previousBound = bounds.get(i-1);
				if (currentBound.getValue().equals(previousBound.getValue())) {
					count++;
				} else {
					count = 0;
				}
				if (count >= 2) { // the third and every further bound with the same value
					toRemove.add(currentBound);
				}
			}
		}
		bounds.removeAll(toRemove);
	}

	private void addRangeBound(RangeBound<T> bound, List<RangeBound<T>> boundsCollection) {
		// Relies on RangeBound equality, so identical bounds from different ranges are stored
		// once.
		if (!boundsCollection.contains(bound)) {
			boundsCollection.add(bound);
		}
	}
	
	/* special case: if the last two bounds are right bounds of the same value,
	 * the next-to-last one closed and the last one open, move the closed one to the end
	 */
	private void correctRightEndOfBounds(List<RangeBound<T>> bounds) {
		if (bounds.size() > 1) {

			RangeBound<T> lastBound = bounds.get(bounds.size() - 1);
			RangeBound<T> nextToLastBound = bounds.get(bounds.size() - 2);

			if (lastBound.getValue().equals(nextToLastBound.getValue()) 
					&& nextToLastBound.isRight() && lastBound.isRight() 
					&& !nextToLastBound.isOpen() && lastBound.isOpen()) {
				
				bounds.remove(nextToLastBound);
				bounds.add(nextToLastBound);
			}

		}
	}
	
	


}
