package com.ibm.json.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/*
 * Stand-in for IBM JSON4J's JSONArray (the maker's library, not fetched here):
 * a list whose serialize() hands on to javax.json.
 */
public class JSONArray extends ArrayList<Object> {

	public String serialize() {
		return toJson(this).toString();
	}

	static JsonValue toJson(Object o) {
		if (o instanceof Map) {
			JsonObjectBuilder b = Json.createObjectBuilder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.add(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return b.build();
		}
		if (o instanceof List) {
			JsonArrayBuilder b = Json.createArrayBuilder();
			for (Object v : (List<?>) o) {
				b.add(toJson(v));
			}
			return b.build();
		}
		if (o == null) {
			return JsonValue.NULL;
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? JsonValue.TRUE : JsonValue.FALSE;
		}
		if (o instanceof Double || o instanceof Float) {
			return Json.createValue(((Number) o).doubleValue());
		}
		if (o instanceof Number) {
			return Json.createValue(((Number) o).longValue());
		}
		return Json.createValue(o.toString());
	}
}
