package com.umeng.socialize.sso;

import com.umeng.socialize.controller.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's Sina Weibo sign-in handler.
 */
public class SinaSsoHandler extends UMSsoHandler {
}
