/*
 * Both constructors discard their arguments.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's share image (a resource or a URL); nothing is posted.
 */
public class UMImage {
	public UMImage(Context context, int resId) {
	}

	public UMImage(Context context, String url) {
	}
}
