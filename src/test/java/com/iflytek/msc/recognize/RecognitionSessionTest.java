package com.iflytek.msc.recognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import com.iflytek.speech.RecognitionResult;
import com.iflytek.speech.SpeechError;

@RunWith(RobolectricTestRunner.class)
public class RecognitionSessionTest {
	private ArrayList results;
	private SpeechError error;
	private boolean ended;

	@Test
	public void givenTextReachesTheListenerAsResult() throws Exception {
		SpeechEngine.setText("小兔子");
		recognise();
		assertEquals("小兔子", ((RecognitionResult) results.get(0)).text);
		assertNull(error);
	}

	@Test
	public void withoutTextTheErrorReachesTheListener() throws Exception {
		SpeechEngine.setText(null);
		recognise();
		assertNull(results);
		assertEquals(10118, error.getErrorCode());
	}

	/** Runs the recogniser dialog the way the search screens do, with a microphone that gives silence in real time. */
	private void recognise() throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 32); // 16 kHz, 16-bit: 32 bytes a millisecond
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.iflytek.f.a_2 dialog = new com.iflytek.f.a_2(activity, "appid=test");
		dialog.a("sms", "ptt=0", null);
		dialog.a(new com.iflytek.f.b_2() {
			public void a(ArrayList list, boolean isLast) {
				results = list;
			}

			public void a(SpeechError e) {
				error = e;
				ended = true;
			}
		});
		dialog.show();
		for (int i = 0; i < 500 && !ended; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ended);
	}
}
