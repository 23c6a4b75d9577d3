/*
 * Holds a composite value as an ordered list of id/name/value slots and answers path lookups
 * against it. Lookups scan the slots by id. When no slot matches, the attached composite type
 * decides the outcome: a null object, a wildcard object or an exception. Setting a type pushes
 * each slot's type down to its value, so the type should be set after the slots are in place.
 * Equality, hashing and null replacement all work over the slot list alone.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.DmnSlot;
import com.zenvolor.dmn.data.type.DmnCompositeType;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.data.variable.DmnVariableComposite;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.CannotResolvePathException;
import com.zenvolor.dmn.run.IdAndName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@JsonTypeName("complex")
public class DmnCompositeImpl extends DmnAbstractComposite {

	/**
	 * Slot order is kept and counts for equality; ids are matched by scanning, so the first slot
	 * with a given id wins.
	 */
	protected List<DmnSlot> slots;

	public DmnCompositeImpl() {
		slots = new ArrayList<>();
	}

	public DmnCompositeImpl(DmnSlot... slots) {
		this.slots = Arrays.asList(slots);
	}

	public DmnCompositeImpl(Collection<DmnSlot> slots) {
		this.slots = new ArrayList<>(slots);
	}

	@Override
	public DmnObject resolveFully(String id) {
		DmnObject result = resolveOrNull(id);
		if (result != null) {
			return result;
		}

		// A missing slot that the type still declares becomes a DmnNull tagged with the requested
		// id; an id the type does not know either is a path error.
		if (getDmnType().canResolve(id)) {
			return new DmnNull(new IdAndName(id));
		} else {
			throw new CannotResolvePathException("this object / hash map does not contain a slot with id: " + id);
		}
	}

	@Override
	public DmnObject resolvePartially(String id) {
		DmnObject result = resolveOrNull(id);
		if (result != null) {
			return result;
		}

		// Without a type no slot type can be looked up, so no wildcard can be built.
		if (!hasTypeSet()) {
			throw new IllegalStateException();
		} else {
			// The slot type's wildcard object is returned for the missing slot; nothing is added
			// to the slot list.
			DmnType slotType = getDmnType().resolve(id);
			return slotType.createWildcardObject();
		}
	}

	@Override
	public Map<String, DmnObject> getAllSlotValues() {
		// Keys are slot names, not ids; two slots with the same name make toMap throw
		// IllegalStateException.
		return slots.stream().collect(Collectors.toMap(DmnSlot::getName, DmnSlot::getValue));
	}

	protected DmnObject resolveOrNull(String id) {
		for (DmnSlot child : this.slots) {
			if (id.equals(child.getId())) {
				return child.getValue();
			}
		}
		return null;
	}

	@Override
	public DmnCompositeType getDmnType() {
		// The cast requires any type set on this object to be a DmnCompositeType, otherwise this
		// throws ClassCastException.
		return (DmnCompositeType) super.getDmnType();
	}

	@Override
	public void setDmnType(DmnType type) {
		super.setDmnType(type);
		// Each slot value gets the slot type resolved by its id, and a nested composite passes it
		// on to its own slots through this same method.
		for (DmnSlot slot : slots) {
			DmnType slotType = getDmnType().resolve(slot.getId());
			slot.getValue().setDmnType(slotType);
		}
	}

	@Override
	public String toString() {
		return slots.toString();
	}

	public void add(String id, String name, DmnObject value) {
		slots.add(new DmnSlot(id, name, value));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the slots take part, matching equals.
		result = prime * result + ((this.slots == null) ? 0 : this.slots.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DmnCompositeImpl other = (DmnCompositeImpl) obj;
		// Slot lists compare element by element in order, so the same slots in a different order
		// are not equal.
		if (this.slots == null) {
			if (other.slots != null) {
				return false;
			}
		}
		else if (!this.slots.equals(other.slots)) {
			return false;
		}
		return true;
	}

	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableComposite(this);
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		// Builds fresh slots holding converted values and leaves this composite unchanged.
		List<DmnSlot> newSlots = new ArrayList<>();
		for (DmnSlot slot : slots) {
			DmnObject result = slot.getValue().replaceNullValuesWithNullObjects();
			newSlots.add(new DmnSlot(slot.getId(), slot.getName(), result));
		}
		return new DmnCompositeImpl(newSlots);
	}

	private Stream<DmnObject> slotValues() {
		return this.slots.stream().map(slot -> slot.getValue());
	}

	@Override
	public boolean containsNull() {
		// Recurses into slot values and stops at the first match; an empty composite answers
		// false, as does isIndefinite below.
		return slotValues().anyMatch(obj -> obj.containsNull());
	}

	@Override
	public boolean isIndefinite() {
		return slotValues().anyMatch(dmnObj -> dmnObj.isIndefinite());
	}

}
