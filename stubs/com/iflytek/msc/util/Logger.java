package com.iflytek.msc.util;

import android.util.Log;

/**
 * Stand-in for the iFlytek MSC speech SDK's debug log: writes to Android's log.
 */
public class Logger {
	public static void log(String message) {
		Log.d("MSC", message);
	}
}
