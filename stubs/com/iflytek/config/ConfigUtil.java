package com.iflytek.config;

import com.iflytek.msc.util.ParamMap;

/**
 * Stand-in for the iFlytek MSC speech SDK's scene and mode checks: there is no local engine and
 * no long scene.
 */
public class ConfigUtil {
	public static boolean isLocalMode(ParamMap config) {
		return false;
	}

	public static boolean isLongScene(String scene) {
		return false;
	}
}
