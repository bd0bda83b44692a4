package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK's auth listener (obfuscated d, WeiboAuthListener).
 */
public interface d {
	/** onComplete */
	void a(Bundle values);

	/** onError */
	void a(g e);

	/** onCancel */
	void a();

	/** onWeiboException */
	void a(h e);
}
