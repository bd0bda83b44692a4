package com.iflytek.tracking;

import android.content.Context;

/**
 * Stand-in for the iFlytek MSC speech SDK's session tracking: records nothing.
 */
public class Tracker {
	private static final Tracker instance = new Tracker();

	public static Tracker getInstance() {
		return instance;
	}

	public static Tracker tagged(String tag) {
		return instance;
	}

	public void start(String tag, String params) {
	}

	public void finish(Context context, boolean success) {
	}

	public void mark(String name) {
	}

	public void event(Object name) {
	}

	public void put(String key, String value) {
	}
}
