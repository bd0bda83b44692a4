package com.iflytek.msc.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the iFlytek MSC speech SDK's time formatting for its logs.
 */
public class TimeFormatter {
	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
	}
}
