package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent (QQ) open SDK sign-in. No session is ever valid and a login ends in
 * the listener's onError, unless a test has handed over an account with {@link #setAccount}: then
 * the login completes with that account's openid, access_token and expires_in.
 */
public class Tencent {
	private static JSONObject account;

	/** Test hook: the account the next logins answer with; null openId clears it. */
	public static void setAccount(String openId, String accessToken, String expiresIn) {
		if (openId == null) {
			account = null;
			return;
		}
		try {
			account = new JSONObject().put("openid", openId).put("access_token", accessToken)
					.put("expires_in", expiresIn);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		// Always false, even after a login completes; the real SDK answers true once it holds a
		// valid token.
		return false;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		if (account == null) {
			listener.onError(new UiError());
		} else {
			listener.onComplete(account);
		}
	}

	public void logout(Context context) {
	}
}
