package com.iflytek.f;

import java.util.ArrayList;

import com.iflytek.speech.SpeechError;

/**
 * Stand-in for the iFlytek recogniser dialog's listener (obfuscated com.iflytek.f.b_2,
 * RecognizerDialogListener), called on the main thread.
 */
public interface b_2 {
	/** onResults: results are com.iflytek.speech.RecognitionResult items */
	void a(ArrayList results, boolean isLast);

	/** onEnd: error is null when recognition ended well */
	void a(SpeechError error);
}
