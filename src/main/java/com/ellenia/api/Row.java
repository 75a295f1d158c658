/*
 * Holds one record of a server answer as string values under field names.
 */
package com.ellenia.api;

import java.util.HashMap;

public class Row {
	private HashMap<String, String> values = new HashMap<String, String>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	/**
	 * Falls back to the default both when the key is absent and when it was stored with a null
	 * value.
	 */
	public String get(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}
}
