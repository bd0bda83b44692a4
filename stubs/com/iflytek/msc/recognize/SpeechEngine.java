package com.iflytek.msc.recognize;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import com.iflytek.msc.util.ParamMap;
import com.iflytek.speech.SpeechError;

/**
 * Stand-in for the iFlytek MSC speech SDK's recognition engine. It cannot recognise speech: it
 * ends speech at the first audio it gets and hands back, as the whole result, the text a run or a
 * test gave it with {@link #setText}; with none given, stop() fails with "no speech" (10118).
 */
public class SpeechEngine {
	public enum ResultState {
		hasResult, resultOver
	}

	private static volatile String text;

	/** Test/run hook: the text every later session recognises; null for none. */
	public static void setText(String recognisedText) {
		text = recognisedText;
	}

	public static void init(Context context, String initParams) {
	}

	public int start(Context context, String scene, ParamMap config, String grammar, boolean longTimeout) {
		return 0;
	}

	public void write(byte[] buffer, int length) {
	}

	/** 3: end of speech. */
	public int getAudioStatus() {
		return 3;
	}

	/**
	 * Always 0; the real engine reports the level of the audio written to it.
	 */
	public int getVolume() {
		return 0;
	}

	/** Nothing is recognised while recording; the result comes after stop(). */
	public boolean hasResult() {
		return false;
	}

	public void stop() throws SpeechError {
		if (text == null) {
			throw new SpeechError(11, 10118);
		}
	}

	public ResultState getResultState() {
		return ResultState.resultOver;
	}

	public byte[] getResult() {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public int getFlow(String name) {
		return 0;
	}

	public String getProperty(String name) {
		return null;
	}

	public void putLog(String key, String value) {
	}

	public void putLog(String entry) {
	}
}
