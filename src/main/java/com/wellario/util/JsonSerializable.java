/*
 * Contract for types read from and written back to a JSONObject.
 */
package com.wellario.util;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonSerializable<T> {

	T initFromJson(JSONObject json) throws JSONException;

	JSONObject toJson() throws JSONException;

}
