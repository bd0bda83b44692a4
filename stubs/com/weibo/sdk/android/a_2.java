/*
 * Expiry is fixed at construction: now plus expiresIn seconds.
 */
package com.weibo.sdk.android;

import android.text.TextUtils;

/**
 * Stand-in for the Sina Weibo SDK's access token (obfuscated a_2, Oauth2AccessToken): a() is
 * isSessionValid, d() the expiry time in ms.
 */
public class a_2 {
	private final String token;
	private final long expiresTime;

	public a_2(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean a() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}

	public long d() {
		return expiresTime;
	}
}
