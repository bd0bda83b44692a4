package com.analytics.agent;

import android.content.Context;

/**
 * Stand-in for an analytics agent's event call (same shape as the Umeng onEvent with a label).
 * Records nothing.
 */
public class Analytics {
	public static void trackEvent(Context context, String eventId, String label) {
	}
}
