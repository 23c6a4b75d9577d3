/*
 * An ordered list value that allows duplicates; with, without, withAll and withoutAll each build a
 * new list and leave the original unchanged. A list whose backing field is null, made by
 * nullValueList, acts as empty for these operations. Null replacement turns it into DmnNull, and
 * equality still tells it apart from an empty list.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@JsonTypeName("list")
public class DmnList extends DmnAbstractCollection<DmnList> {

	@JsonInclude(JsonInclude.Include.ALWAYS)
	private List<DmnObject> value;

	public DmnList() {
		this.value = new ArrayList<>();
	}

	public DmnList(Collection<? extends DmnObject> children) {
		this.value = new ArrayList<>(children);
	}

	public DmnList(DmnObject... children) {
		// Every adding or removing method copies into a new ArrayList, so this fixed-size
		// array-backed list is never added to directly.
		this.value = Arrays.asList(children);
	}

	@Override
	public DmnList with(DmnObject dmnObject) {
		DmnList result = new DmnList();
		result.value.addAll(getElements());
		result.value.add(dmnObject);
		return result;
	}

	public DmnList without(DmnObject dmnObject) {
		DmnList result = new DmnList();
		for (DmnObject each : getElements()) {
			// Removes every element equal to dmnObject, not just the first, e.g. [a, b, a] without
			// a gives [b].
			if (!each.equals(dmnObject)) {
				result.value.add(each);
			}
		}
		return result;
	}		
	
	@Override
	public DmnList withAll(DmnCollection<?> collection) {
		DmnList result = new DmnList();
		result.value.addAll(getElements());
		result.value.addAll(collection.asList());
		return result;
	}
	
	public DmnList withoutAll(DmnCollection<?> collection) {
		DmnList result = new DmnList();
		for (DmnObject each : getElements()) {
			// Membership is decided by the argument collection's own contains.
			if (!collection.contains(each)) {
				result.value.add(each);
			}
		}
		return result;
	}	
	

	@Override
	public DmnList empty() {
		return new DmnList();
	}

	public static DmnList nullValueList() {
		DmnList result = new DmnList();
		// The only way in this class to get a null backing list.
		result.value = null;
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
		DmnList other = (DmnList) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		}
		else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	protected Collection<DmnObject> getElements() {
		return  value == null ? Collections.emptyList() : this.value;
	}

	public DmnFifoSet asDmnFifoSet() {
		DmnFifoSet result = new DmnFifoSet();
		// Duplicates are dropped and first occurrences kept, e.g. [b, a, b] gives [b, a].
		return result.withAll(this);
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		if (value == null) {
			return new DmnNull();
		} else {
			List<DmnObject> newElements = new ArrayList<>();
			for (DmnObject element : value) {
				// Null entries inside the list become DmnNull as well, while other elements
				// convert recursively.
				if(element == null) {
					newElements.add(new DmnNull());
				} else {
					newElements.add(element.replaceNullValuesWithNullObjects());
				}
			}
			return new DmnList(newElements);
		}		
	}
}
