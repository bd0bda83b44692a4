package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for the Tencent open SDK's login listener.
 */
public interface IUiListener {
	void onComplete(JSONObject values);

	void onError(UiError e);

	void onCancel();
}
