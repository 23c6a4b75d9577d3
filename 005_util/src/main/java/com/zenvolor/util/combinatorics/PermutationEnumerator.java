package com.zenvolor.util.combinatorics;

import com.zenvolor.util.ObjectUtils;
import com.zenvolor.util.tuple.MutablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates all permutations by adjacent swaps, each element carrying a direction and its index
 * in the initial list. The instance is its own iterator, so it can be iterated only once.
 */
public class PermutationEnumerator<X> implements Iterator<List<X>>, Iterable<List<X>> {

	private static enum Direction {
		POS, NEG, ZERO;
	}

	private final List<X> initialList;
	private List<MutablePair<Direction, Integer>> currentPermutation;
	private List<MutablePair<Direction, Integer>> cachedNextPermutation;

	public PermutationEnumerator(final List<X> initialList) {
		ObjectUtils.checkNonNull(initialList);
		if (initialList.isEmpty()) {
			throw new IllegalArgumentException(
					"The given List must not be empty");
		}

		this.initialList = Collections.unmodifiableList(initialList);
		this.currentPermutation = null;
		this.cachedNextPermutation = new ArrayList<MutablePair<Direction, Integer>>(
				initialList.size());
		// Index 0 is the smallest element and never moves by itself, so it starts with direction
		// ZERO; all others start moving left.
		this.cachedNextPermutation.add(MutablePair.of(Direction.ZERO, 0));
		for (int i = 1; i < initialList.size(); i++) {
			this.cachedNextPermutation.add(MutablePair.of(Direction.NEG, i));
		}
	}

	public List<X> getInitialList() {
		return new ArrayList<X>(this.initialList);
	}

	/**
	 * Maps the index permutation back onto the initial elements. Before the first next() call,
	 * currentPermutation is null.
	 */
	public List<X> getCurrentPermutation() {
		final ArrayList<X> list = new ArrayList<X>(this.currentPermutation
				.size());
		for (int i = 0; i < this.currentPermutation.size(); i++) {
			list.add(this.initialList.get(this.currentPermutation.get(i)
					.getRight()));
		}
		return list;
	}

	/**
	 * A permutation is called 'even' if it can be constructed with an even
	 * number of transpositions
	 *
	 * @param originalList
	 *            the list that was permutated to build the 'permutation'
	 * @param permutation
	 *            the list that is a permutation of the given 'originalList'
	 * @return true if and only if the given permutation is even, the false
	 * @throws IllegalArgumentException
	 *             is thrown if the lists have unequal length
	 */
	public static <X> boolean isEvenPermutation(final List<X> originalList,
			final List<X> permutation) {
		ObjectUtils.checkNonNull(originalList, permutation);

		if (originalList.size() != permutation.size()) {
			throw new IllegalArgumentException("Lists have unequal length!");
		}
		return isEvenPermutationInternal(originalList, permutation);
	}

	/**
	 * A permutation is called 'odd' if it can be constructed with an odd number
	 * of transpositions
	 *
	 * @param originalList
	 *            the list that was permutated to build the 'permutation'
	 * @param permutation
	 *            the list that is a permutation of the given 'originalList'
	 * @return true if and only if the given permutation is odd, the false
	 * @throws IllegalArgumentException
	 *             is thrown if the lists have unequal length
	 */
	public static <X> boolean isOddPermutation(final List<X> originalList,
			final List<X> permutation) {
		return !isEvenPermutation(originalList, permutation);
	}

	/**
	 * A permutation is called 'even' if it can be constructed with an even
	 * number of transpositions. The number of swaps needed to turn a copy of
	 * the permutation back into the original list is counted.
	 *
	 * @param originalList
	 *            a non-null reference
	 * @param permutationNotToModify
	 *            a non-null reference, it is not modified
	 * @return true if and only if the given permutation is even, the false
	 */
	private static <X> boolean isEvenPermutationInternal(
			final List<X> originalList, final List<X> permutationNotToModify) {
		// this iteratively sorts the permutated list using swaps
		final List<X> helperPermutation = new ArrayList<X>(permutationNotToModify);
		int swaps = 0;
		for (int i = 0; i < originalList.size(); i++) {
			final int index = getIndexInPermutatedList(
					originalList.get(i), helperPermutation);
			// Moves the original element i into slot i, so slots below i are already sorted.
			// Example: [b,c,a] against [a,b,c] takes two swaps, so it is even.
			if (index != i) {
				final X swapHelper = helperPermutation.get(i);
				helperPermutation.set(i, originalList.get(i));
				helperPermutation.set(index, swapHelper);
				swaps++;
			}
		}
		// this yields even-ness or odd-ness of the initial permutation
		return swaps % 2 == 0;
	}

	private static <X> int getIndexInPermutatedList(final X element,
			final List<X> permutation) {
		// indexOf uses equals and finds the first match, so lists with duplicate elements may give
		// a wrong count.
		return permutation.indexOf(element);
	}

	private List<MutablePair<Direction, Integer>> getNextPermutationInternal() {
		// The list is copied, but the pairs are shared with currentPermutation and changed in
		// place.
		final ArrayList<MutablePair<Direction, Integer>> nextPermutation = new ArrayList<MutablePair<Direction, Integer>>(
				this.currentPermutation);
		final MutablePair<Integer, MutablePair<Direction, Integer>> chosenElementPositionToInfo = this
				.chooseNextElement(nextPermutation);
		// No element has a direction other than ZERO, so this was the last permutation.
		if (chosenElementPositionToInfo == null) {
			return null;
		}

		final Integer chosenElementPosition = chosenElementPositionToInfo
				.getLeft();
		final MutablePair<Direction, Integer> chosenElementInfo = chosenElementPositionToInfo
				.getRight();
		switch (chosenElementInfo.getLeft()) {
		case NEG:
			swapAndSetZeroDirIfNecessary(nextPermutation,
					chosenElementPosition, chosenElementPosition - 1);
			break;
		case POS:
			swapAndSetZeroDirIfNecessary(nextPermutation,
					chosenElementPosition, chosenElementPosition + 1);
			break;
		default:
			throw new IllegalStateException(
					"This exception will only occur if the algorithm has been implemented wrongly.");
		}

		// Every element greater than the moved one gets a direction again, pointing towards it:
		// POS left of the moved element and NEG right of it.
		final int chosenElementNewPosition = nextPermutation.indexOf(chosenElementInfo);
		for (int i = 0; i < nextPermutation.size(); i++) {
			final MutablePair<Direction, Integer> tempEl = nextPermutation
					.get(i);
			if (tempEl.getValue() > chosenElementInfo.getValue()) {
				if (i < chosenElementNewPosition) {
					tempEl.setKey(Direction.POS);
				} else {
					tempEl.setKey(Direction.NEG);
				}
			}
		}
		return nextPermutation;
	}

	/**
	 * Swaps the chosen element with its neighbor and sets the direction of the
	 * chosen element to ZERO if it reached a border or the next element in its
	 * moving direction is greater.
	 */
	private void swapAndSetZeroDirIfNecessary(
			final List<MutablePair<Direction, Integer>> permutation,
			final int chosenElementPosition, final int neighborElementPosition) {
		final MutablePair<Direction, Integer> toBeSwapped = permutation
				.get(chosenElementPosition);
		// first, always swap, then operate on permutation
		permutation.set(chosenElementPosition,
				permutation.get(neighborElementPosition));
		permutation.set(neighborElementPosition, toBeSwapped);

		// At either border the element can move no further.
		if (neighborElementPosition == 0) {
			toBeSwapped.setKey(Direction.ZERO);
		} else if (neighborElementPosition == this.initialList.size() - 1) {
			toBeSwapped.setKey(Direction.ZERO);
		} else {
			// The element two steps from the old position, in the moving direction, blocks the
			// next move if it is greater.
			final int moveDistance = neighborElementPosition
					- chosenElementPosition;
			final MutablePair<Direction, Integer> tempEl = permutation
					.get(neighborElementPosition + moveDistance);
			if (tempEl.getRight() > toBeSwapped.getRight()) {
				toBeSwapped.setKey(Direction.ZERO);
			}
		}
	}

	/**
	 * Chooses the greatest element whose direction is not ZERO.
	 *
	 * @return its position paired with the element, or null if there is none
	 */
	private MutablePair<Integer, MutablePair<Direction, Integer>> chooseNextElement(
			final List<MutablePair<Direction, Integer>> permutation) {
		// Indices are 0 or more, so -1 is below every candidate.
		int currentMax = -1;
		int currentPos = -1;
		MutablePair<Direction, Integer> currentElement = null;
		for (int i = 0; i < permutation.size(); i++) {
			final MutablePair<Direction, Integer> tempEl = permutation.get(i);
			if (tempEl.getLeft() != Direction.ZERO
					&& tempEl.getRight() > currentMax) {
				currentMax = tempEl.getRight();
				currentPos = i;
				currentElement = tempEl;
			}
		}
		if (currentElement == null) {
			return null;
		} else {
			return MutablePair.of(currentPos, currentElement);
		}
	}

	@Override
	public boolean hasNext() {
		return this.cachedNextPermutation != null;
	}

	@Override
	public List<X> next() {
		// The next permutation is computed one step ahead so that hasNext() only has to test for
		// null.
		this.currentPermutation = this.cachedNextPermutation;
		if (this.currentPermutation == null) {
			throw new IllegalStateException(
					"Last permutation had already been reached, hasNext() must have returned 'true'.");
		}
		this.cachedNextPermutation = this.getNextPermutationInternal();
		return this.getCurrentPermutation();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException(
				"This iterator is not for modifying the underlying structure.");
	}

	@Override
	public Iterator<List<X>> iterator() {
		// Returns this same instance, not a fresh one, so a second loop sees only what is left.
		return this;
	}

}
