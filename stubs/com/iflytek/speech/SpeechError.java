package com.iflytek.speech;

/**
 * Stand-in for the iFlytek MSC speech SDK's error: a type and an MSC error code
 * (10118: no speech heard).
 */
public class SpeechError extends Exception {
	private final int errorCode;

	public SpeechError(int type, int errorCode) {
		super("speech error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
