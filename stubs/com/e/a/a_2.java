package com.e.a;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics agent (obfuscated com.e.a.a_2, MobclickAgent). Records nothing
 * and sends nothing; the online-parameter call gives no value, so the app's defaults hold.
 */
public class a_2 {
	/** setSessionContinueMillis */
	public static void a(long millis) {
	}

	/** updateOnlineConfig */
	public static void e(Context context) {
	}

	/** getConfigParams: no online parameters here. */
	public static String b(Context context, String key) {
		return null;
	}

	/** onEvent(context, id) */
	public static void a(Context context, String eventId) {
	}

	/** onEvent(context, id, label) */
	public static void b(Context context, String eventId, String label) {
	}

	/** onPause */
	public static void a(Context context) {
	}

	/** onResume */
	public static void b(Context context) {
	}
}
