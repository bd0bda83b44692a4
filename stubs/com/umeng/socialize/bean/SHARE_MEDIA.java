package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's platform list (the platforms the app offers).
 */
public enum SHARE_MEDIA {
	SINA, WEIXIN, TENCENT, WEIXIN_CIRCLE
}
