package com.ibm.json.java;

import java.util.HashMap;

/*
 * Stand-in for IBM JSON4J's JSONObject (the maker's library, not fetched here):
 * a map whose serialize() hands on to javax.json.
 */
public class JSONObject extends HashMap<String, Object> {

	public String serialize() {
		return JSONArray.toJson(this).toString();
	}
}
