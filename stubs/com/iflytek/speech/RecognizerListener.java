package com.iflytek.speech;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek MSC speech SDK's recogniser listener (called on the session's thread).
 */
public interface RecognizerListener {
	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	/** results: RecognitionResult items */
	void onResult(ArrayList results, boolean isLast);

	void onCancel();

	/** error is null when the session ended well */
	void onEnd(SpeechError error);
}
