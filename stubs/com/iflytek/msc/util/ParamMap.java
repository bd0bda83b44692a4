package com.iflytek.msc.util;

import java.util.HashMap;

/**
 * Stand-in for the iFlytek MSC speech SDK's parameter map, read from "key=value,key=value" text.
 */
public class ParamMap {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public ParamMap(String params) {
		if (params == null) return;
		for (String pair : params.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public int getInt(String key, int defaultValue) {
		return contains(key) ? Integer.parseInt(values.get(key)) : defaultValue;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return contains(key) ? "1".equals(values.get(key)) || "true".equals(values.get(key)) : defaultValue;
	}
}
