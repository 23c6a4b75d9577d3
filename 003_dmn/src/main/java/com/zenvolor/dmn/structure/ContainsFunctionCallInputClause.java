/*
 * Structure item for input clauses whose expression is a function call; getName fills the JSON
 * error field, and the JSON constructor keeps a given serialized form as is.
 */
package com.zenvolor.dmn.structure;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.util.collections.MapOfLists;

import org.json.JSONObject;

public class ContainsFunctionCallInputClause extends DmnStructureItem {

	private static final long serialVersionUID = -6492778356575917720L;

	public ContainsFunctionCallInputClause(MapOfLists<DmnClause, Object> functionCallInputClauses) {
		super(functionCallInputClauses);
	}

	public ContainsFunctionCallInputClause(JSONObject errorJson) {
		super(errorJson);
	}

	@Override
	public String getName() {
		return "ContainsFunctionCallException";
	}

}
