/*
 * Logins answer from one static account shared by all instances; the constructor and result
 * callback ignore their arguments.
 */
package com.weibo.sdk.android.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.b_2;
import com.weibo.sdk.android.d;
import com.weibo.sdk.android.g;

/**
 * Stand-in for the Sina Weibo SDK's sign-in handler (obfuscated a.a_2, SsoHandler): a(listener)
 * is authorize, a(int, int, Intent) authorizeCallBack. No login is valid: authorize ends in the
 * listener's error, unless a test has handed over an account with {@link #setAccount}: then it
 * completes with that account's uid, access_token and expires_in.
 */
public class a_2 {
	private static Bundle account;

	/** Test hook: the account the next logins answer with; null uid clears it. */
	public static void setAccount(String uid, String accessToken, String expiresIn) {
		if (uid == null) {
			account = null;
			return;
		}
		account = new Bundle();
		account.putString("uid", uid);
		account.putString("access_token", accessToken);
		account.putString("expires_in", expiresIn);
	}

	public a_2(Activity activity, b_2 weibo) {
	}

	public void a(d listener) {
		if (account == null) {
			listener.a(new g("sign-in not available"));
		} else {
			listener.a(new Bundle(account));
		}
	}

	public void a(int requestCode, int resultCode, Intent data) {
	}
}
