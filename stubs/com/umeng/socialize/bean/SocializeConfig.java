package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.controller.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's config: platform and sign-in set-up is accepted and ignored,
 * since nothing is posted.
 */
public class SocializeConfig {
	public void setSsoHandler(UMSsoHandler handler) {
	}

	public void supportWXPlatform(Context context, String appId, String contentUrl) {
	}

	public void supportWXCirclePlatform(Context context, String appId, String contentUrl) {
	}

	/** No sign-in is ever started, so no handler waits for a result. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
