package com.iflytek.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Stand-in for the iFlytek MSC speech SDK's recording parameters: 16 kHz mono 16-bit PCM.
 */
public class AudioParams {
	public static int sampleRate() {
		return 16000;
	}

	public static int bufferSize() {
		return AudioRecord.getMinBufferSize(sampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}
}
