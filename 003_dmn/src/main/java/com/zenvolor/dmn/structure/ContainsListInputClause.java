/*
 * Structure item for input clauses whose item definition is a list; its name fills the JSON error
 * field, and given JSON is kept unchanged.
 */
package com.zenvolor.dmn.structure;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.util.collections.MapOfLists;

import org.json.JSONObject;

public class ContainsListInputClause extends DmnStructureItem {

	private static final long serialVersionUID = -6492778356575917720L;

	public ContainsListInputClause(MapOfLists<DmnClause, Object> listInputClauses) {
		super(listInputClauses);
	}

	public ContainsListInputClause(JSONObject errorJson) {
		super(errorJson);
	}

	@Override
	public String getName() {
		return "ContainsListColumnException";
	}

}
