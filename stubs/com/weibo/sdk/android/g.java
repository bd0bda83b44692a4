/*
 * Carries only a message.
 */
package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's dialog error (obfuscated g, WeiboDialogError).
 */
public class g extends Exception {
	public g(String message) {
		super(message);
	}
}
