package com.iflytek.msc.util;

/**
 * Stand-in for the iFlytek MSC speech SDK's call statistics: records nothing.
 */
public class StatTrace {
	public static void record(String call, String info) {
	}
}
