/*
 * Structure item for input clauses whose item definition has the string data type; its name fills
 * the JSON error field, and given JSON is kept unchanged.
 */
package com.zenvolor.dmn.structure;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.util.collections.MapOfLists;

import org.json.JSONObject;

public class ContainsStringInputClause extends DmnStructureItem {

	private static final long serialVersionUID = -6492778356575917720L;

	public ContainsStringInputClause(MapOfLists<DmnClause, Object> stringInputClauses) {
		super(stringInputClauses);
	}

	public ContainsStringInputClause(JSONObject errorJson) {
		super(errorJson);
	}

	@Override
	public String getName() {
		return "ContainsStringColumnException";
	}
}
