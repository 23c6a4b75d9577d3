/*
 * Structure finding for input clauses whose requirement could not be resolved. It renders the same
 * JSON shape as DmnStructureItem except that header holds the clause id rather than its text, and
 * it fills values and the cached JSON in its own constructor instead of the base one.
 */
package com.zenvolor.dmn.structure;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.util.collections.MapOfLists;
import com.zenvolor.util.json.JSONUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequirementNotAvailable extends DmnStructureItem {
	public RequirementNotAvailable(MapOfLists<DmnClause, Object> failingClauses) {
		// The implicit no-argument base constructor leaves valuesJson null, so the asJsonObject
		// call below builds the JSON from these values.
		this.values = failingClauses;
		this.valuesJson = asJsonObject();
	}

	@Override
	public JSONObject asJsonObject() {
		if (valuesJson != null) {
			return valuesJson;
		} else if (values == null) {
			return new JSONObject();
		}

		JSONObject result = new JSONObject();

		try {
			result.put(KEY_ERROR, getName());

			JSONArray valuesArray = new JSONArray();

			for (Map.Entry<DmnClause, List<Object>> entry : values.entrySet()) {
				DmnClause clause = entry.getKey();
				JSONObject object = new JSONObject();
				List<Object> objects = entry.getValue();
				object.put(KEY_COLUMNNAME, clause.getId());
				object.put(KEY_HEADER, clause.getId());

				JSONArray jsonObjects = JSONUtil.getJsonArrayFromList(objects);
				object.put(KEY_VALUES, jsonObjects);

				valuesArray.put(object);
			}

			result.put(KEY_REASON, valuesArray);

			valuesJson = result;
		} catch (JSONException e) {
		}
		return result;
	}

	public RequirementNotAvailable(JSONObject errorJson) {
		super(errorJson);
	}

	@Override
	public String getName() {
		return "RequirementNotAvailableException";
	}
}
