package com.iflytek.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Stand-in for the iFlytek MSC speech SDK's recorder: once it has a listener, reads Android's
 * AudioRecord (mono 16-bit PCM) on its own thread and hands each buffer to the listener until
 * stop().
 */
public class AudioRecorder {
	public interface Listener {
		void writeAudio(byte[] buffer, int offset, int length);
	}

	private final int sampleRate;
	private final int bufferSize;
	private volatile boolean running = true;

	public AudioRecorder(int sampleRate, int bufferSize) {
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
	}

	public void setListener(final Listener listener) {
		new Thread("AudioRecorder") {
			public void run() {
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				if (record.getState() == AudioRecord.STATE_INITIALIZED) {
					byte[] buffer = new byte[bufferSize];
					record.startRecording();
					int read;
					while (running && (read = record.read(buffer, 0, buffer.length)) >= 0) {
						if (read > 0) listener.writeAudio(buffer, 0, read);
					}
					record.stop();
				}
				record.release();
			}
		}.start();
	}

	public void stop() {
		running = false;
	}
}
