/*
 * Keeps a duplicate-free collection in first-insertion order, backed by a LinkedHashSet. The with
 * and withAll methods copy into a new set and do not change this one. Duplicates are judged by
 * DmnObject equals and hashCode, and re-adding an element keeps its original position.
 */
package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DmnFifoSet extends DmnAbstractCollection<DmnFifoSet> {

	private Set<DmnObject> elements = new LinkedHashSet<>();

	public DmnFifoSet() {
	}

	public DmnFifoSet(DmnObject... children) {
		this();
		elements.addAll(Arrays.asList(children));
	}

	public DmnFifoSet(List<DmnObject> children) {
		this();
		elements.addAll(children);
	}

	@Override
	public DmnFifoSet empty() {
		return new DmnFifoSet();
	}

	@Override
	public DmnFifoSet with(DmnObject dmnObject) {
		DmnFifoSet result = new DmnFifoSet();
		result.elements.addAll(this.getElements());
		// If dmnObject is already present, the result holds the same elements as this set.
		result.elements.add(dmnObject);
		return result;
	}

	@Override
	public DmnFifoSet withAll(DmnCollection<?> objects) {
		DmnFifoSet result = new DmnFifoSet();
		result.elements.addAll(this.getElements());
		result.elements.addAll(objects.asList());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DmnFifoSet other = (DmnFifoSet) obj;
		// Comparison goes through asList() on both sides rather than through set equality.
		if (elements == null) {
			if (other.elements != null)
				return false;
		} else if (!asList().equals(other.asList()))
			return false;
		return true;
	}

	@Override
	protected Collection<DmnObject> getElements() {
		return elements;
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		List<DmnObject> newElements = new ArrayList<>();
		for (DmnObject element : elements) {
			// Each element is converted recursively; elements that convert to equal objects
			// collapse into one in the new set.
			newElements.add(element.replaceNullValuesWithNullObjects());
		}
		return new DmnFifoSet(newElements);
	}
}
