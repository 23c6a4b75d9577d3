/*
 * Contract for values that gather several alternatives, which can be merged, condensed, joined or
 * listed.
 */
package com.zenvolor.dmn.data.variable;

import com.zenvolor.dmn.data.DmnObject;

import java.util.List;

public interface DmnVariableObject<T extends DmnObject> extends DmnObject {
	public DmnVariableObject<T> combineWith(T other);
	public DmnObject condense();
	public T join(T other);
	public List<DmnObject> asList();
}
