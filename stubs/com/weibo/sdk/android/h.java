package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's exception (obfuscated h, WeiboException).
 */
public class h extends Exception {
}
