/*
 * Converts dates and lists of JsonSerializable objects to and from JSONObject fields, and reports
 * date parse and reflection failures as JSONException.
 */
package com.wellario.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static Date getDate(JSONObject obj, String name) throws JSONException {
		try {
			return DateUtil.parseUtcRfcDate(obj.getString(name));
		} catch (ParseException ex) {
			throw new JSONException(ex.getMessage());
		}
	}

	public static void putDate(JSONObject obj, String key, Date date) throws JSONException {
		obj.put(key, DateUtil.toUtcRfcDate(date));
	}

	/**
	 * Returns an empty list when obj is null or lacks the key. Otherwise it builds one instance
	 * per element through the class's no-argument constructor.
	 */
	public static <T extends JsonSerializable<T>> ArrayList<T> getArray(JSONObject obj, String name, Class<T> clazz) throws JSONException {
		ArrayList<T> array = new ArrayList<T>();
		if (obj != null && obj.has(name)) {
			JSONArray jsonArray = obj.getJSONArray(name);
			for (int i = 0; i < jsonArray.length(); i++) {
				T item;
				try {
					item = clazz.newInstance();
				} catch (InstantiationException e) {
					throw new JSONException(e.getMessage());
				} catch (IllegalAccessException e) {
					throw new JSONException(e.getMessage());
				}
				// Stores what initFromJson returns, which need not be the newly created item.
				array.add(item.initFromJson(jsonArray.getJSONObject(i)));
			}
		}
		return array;
	}

	public static <T extends JsonSerializable<T>> void putArray(JSONObject obj, String name, List<T> list) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		// The array is attached before it is filled, and items added afterwards still appear in
		// obj because obj holds the same array.
		obj.put(name, jsonArray);
		for (T item : list) {
			jsonArray.put(item.toJson());
		}
	}

}
