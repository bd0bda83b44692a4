package com.iflytek.speech;

/**
 * Stand-in for the iFlytek MSC speech SDK's configuration: the init parameters ("appid=...") the
 * recogniser dialog was made with.
 */
public class SdkConfig {
	private static final SdkConfig instance = new SdkConfig();
	private String initParam;

	public static SdkConfig getInstance() {
		return instance;
	}

	public String getInitParam() {
		return initParam;
	}

	public void setInitParam(String initParam) {
		this.initParam = initParam;
	}
}
