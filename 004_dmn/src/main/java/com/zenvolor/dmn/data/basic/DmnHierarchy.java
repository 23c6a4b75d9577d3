/*
 * Represents a position in a hierarchy as a path of node ids starting at the root. Matching treats
 * this path as a prefix pattern over another hierarchy value. The textual form uses the attached
 * hierarchy type to turn ids into names.
 */
package com.zenvolor.dmn.data.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.type.DmnHierarchyType;
import com.zenvolor.dmn.data.variable.DmnVariableDefaultObject;
import com.zenvolor.dmn.data.variable.DmnVariableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@JsonTypeName("hierarchy")
public class DmnHierarchy extends DmnAbstractObject {

	@JsonInclude(value = JsonInclude.Include.ALWAYS)
	private List<String> value;

	public DmnHierarchy() {
	}

	public DmnHierarchy(List<String> idPath) {
		// Copied, so later changes to the caller's list do not affect this path.
		this.value = new ArrayList<>(idPath);
	}

	public DmnHierarchy(String... idPath) {
		this(Arrays.asList(idPath));
	}

	@Override
	public DmnLogical matches(DmnObject anInputObject) {
		if(anInputObject.isAny()) {
			return DmnBoolean.TRUE;
		}

		if (anInputObject instanceof DmnHierarchy) {
			DmnHierarchy inputHierarchyValue = (DmnHierarchy) anInputObject;
			Iterator<String> inputNodeIdPathIterator = inputHierarchyValue.value.iterator();
			// Prefix test: with this path [a, b], an input of [a, b, c] matches, [a] fails because
			// the input runs out, and [a, c] fails on the second id; an empty path matches every
			// hierarchy input.
			for (String nodeId : this.value) {
				if (!inputNodeIdPathIterator.hasNext()) {
					return DmnBoolean.FALSE;
				}
				String nextInputNodeId = inputNodeIdPathIterator.next();
				if (!nodeId.equals(nextInputNodeId)) {
					return DmnBoolean.FALSE;
				}
			}
			return DmnBoolean.TRUE;
		} else {
			// Non-hierarchy inputs never match, apart from the any value handled above.
			return DmnBoolean.FALSE;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}
		DmnHierarchy other = (DmnHierarchy) obj;
		if (this.value == null) {
			if (other.value != null) {
				return false;
			}
		}
		else if (!this.value.equals(other.value)) {
			return false;
		}
		return true;
	}

	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableDefaultObject(this);
	}

	@Override
	public DmnObject replaceNullValuesWithNullObjects() {
		return value == null ? new DmnNull() : this;
	}

	@Override
	public DmnString asDmnString() {
		// With a type, ids are resolved to display names and joined with ">"; without one, the raw
		// ids follow a "hierarchyValue " prefix, e.g. [a, b] becomes "hierarchyValue a>b".
		if (getDmnType() != null) {
			DmnHierarchyType type = (DmnHierarchyType) getDmnType();
			List<String> nameParts = type.resolveName(this.value);
			return new DmnString(String.join(">", nameParts));
			
		} else {
			return new DmnString("hierarchyValue " + String.join(">", this.value));
		}
	}
}
