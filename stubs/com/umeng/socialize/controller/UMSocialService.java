package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social service. Nothing is posted: every post reports to its listener
 * that it was not sent because the app is not authorised (-101).
 */
public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * The text is dropped; the real service keeps it for later posts.
	 */
	public void setShareContent(String content) {
	}

	public void setShareMedia(UMImage image) {
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, -101, new SocializeEntity());
	}
}
