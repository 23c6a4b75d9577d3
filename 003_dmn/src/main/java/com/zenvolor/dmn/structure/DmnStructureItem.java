/*
 * Base for structure findings, which carry per-clause values and render them as JSON. The shape is
 * {error: getName(), reason: [{columnName: clause id, header: clause text, values: [...]}, ...]};
 * the message constructor instead stores the simple class name and the message text. The JSON is
 * built once and cached in valuesJson, so later changes to values are not reflected.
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

public abstract class DmnStructureItem {

	private static final long serialVersionUID = -2450452053771712551L;

	protected MapOfLists<DmnClause, Object> values;
	protected JSONObject valuesJson = null;

	public static final String KEY_ERROR = "error";
	public static final String KEY_COLUMNNAME = "columnName";
	public static final String KEY_HEADER = "header";
	public static final String KEY_VALUES = "values";
	public static final String KEY_REASON = "reason";

	public DmnStructureItem() {

	}

	public DmnStructureItem(MapOfLists<DmnClause, Object> values) {
		this.values = values;
		// Calls the overridable asJsonObject, and thus getName, during construction, so a
		// subclass's getName must not depend on that subclass's own fields.
		this.valuesJson = asJsonObject();
	}

	public DmnStructureItem(JSONObject json) {
		this.valuesJson = json;
	}

	public DmnStructureItem(String message) {
		valuesJson = new JSONObject();
		try {
			valuesJson.put(KEY_ERROR, this.getClass().getSimpleName());
			valuesJson.put(KEY_REASON, message);
		} catch (JSONException e) {
		}
	}

	public abstract String getName();


	public JSONObject asJsonObject() {
		if (valuesJson != null) {
			return valuesJson;
		} else if(values == null) {
			return new JSONObject();
		}

		JSONObject result = new JSONObject();

		try {
			result.put(KEY_ERROR, getName());

			JSONArray valuesArray = new JSONArray();

			for (Map.Entry<DmnClause, List<Object>> entry : values.entrySet()) {
				DmnClause clause = entry.getKey();
				List<Object> objects = entry.getValue();
				JSONObject object = new JSONObject();
				object.put(KEY_COLUMNNAME, clause.getId());
				object.put(KEY_HEADER, clause.asText());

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

	public String asJsonString() {
		return asJsonObject().toString();
	}
}
