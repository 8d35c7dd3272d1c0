/*
 * Returns defaultValue both for a missing key and for JSON null, which optString alone would turn
 * into the text null.
 */
package com.privovia.workersign.utils;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * @return key 的值, 没有或为null时返回 defaultValue
	 */
	public static String getJsonValue(JSONObject obj, String key, String defaultValue) {
		return obj.isNull(key) ? defaultValue : obj.optString(key, defaultValue);
	}
}
