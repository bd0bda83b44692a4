package com.iflytek.msc.util;

import android.content.Context;

/**
 * Stand-in for the iFlytek MSC speech SDK's network set-up: the stand-in engine needs no network.
 */
public class ConnectionHelper {
	public static void connect(Context context) {
	}
}
