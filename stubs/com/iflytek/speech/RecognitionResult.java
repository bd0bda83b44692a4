package com.iflytek.speech;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek MSC speech SDK's recognition result: the text and its other candidates.
 */
public class RecognitionResult {
	public String text;
	public ArrayList candidates = new ArrayList();
}
