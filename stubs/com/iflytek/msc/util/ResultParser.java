package com.iflytek.msc.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import com.iflytek.speech.RecognitionResult;

/**
 * Stand-in for the iFlytek MSC speech SDK's result parsing: the stand-in engine's result is plain
 * text, one result with no other candidates.
 */
public class ResultParser {
	/** Whether the last parsed result was complete; plain text always is. */
	public static boolean resultComplete = true;

	public static String parseText(byte[] result, String encoding) throws UnsupportedEncodingException {
		return result == null ? "" : new String(result, encoding);
	}

	public static void fillResult(RecognitionResult res, byte[] result, String encoding) {
	}

	public static ArrayList parseList(byte[] result, String encoding) throws UnsupportedEncodingException {
		ArrayList list = new ArrayList();
		RecognitionResult res = new RecognitionResult();
		res.text = parseText(result, encoding);
		list.add(res);
		return list;
	}

	public static ArrayList parseAllList(byte[] result, String encoding) throws UnsupportedEncodingException {
		return parseList(result, encoding);
	}
}
