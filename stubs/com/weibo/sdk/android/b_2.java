/*
 * Each call returns a new object.
 */
package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's Weibo object (obfuscated b_2): a(appKey, redirectUrl) is
 * getInstance, field d holds the access token.
 */
public class b_2 {
	public a_2 d;

	public static b_2 a(String appKey, String redirectUrl) {
		return new b_2();
	}
}
