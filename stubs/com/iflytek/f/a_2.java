package com.iflytek.f;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import com.iflytek.msc.recognize.RecognitionSession;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.SdkConfig;
import com.iflytek.speech.SpeechError;

/**
 * Stand-in for the iFlytek recogniser dialog (obfuscated com.iflytek.f.a_2, RecognizerDialog):
 * show() runs a RecognitionSession with the engine, parameters and grammar given to a(...), and
 * hands its results and its end to the b_2 listener on the main thread.
 */
public class a_2 extends Dialog {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String engine;
	private String params;
	private String grammar;
	private b_2 listener;

	public a_2(Context context, String initParams) {
		super(context);
		SdkConfig.getInstance().setInitParam(initParams);
	}

	/** setEngine */
	public void a(String engine, String params, String grammar) {
		this.engine = engine;
		this.params = params;
		this.grammar = grammar;
	}

	/** setListener */
	public void a(b_2 listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		new RecognitionSession(getContext()).startListening(engine, params, grammar, new RecognizerListener() {
			// Volume and speech start and end change nothing on screen; the real recogniser dialog
			// shows the speaker's volume as it listens.
			public void onVolumeChanged(int volume) {
			}

			public void onBeginOfSpeech() {
			}

			public void onEndOfSpeech() {
			}

			public void onResult(final ArrayList results, final boolean isLast) {
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) listener.a(results, isLast);
					}
				});
			}

			public void onCancel() {
				handler.post(new Runnable() {
					public void run() {
						dismiss();
					}
				});
			}

			public void onEnd(final SpeechError error) {
				handler.post(new Runnable() {
					public void run() {
						dismiss();
						if (listener != null) listener.a(error);
					}
				});
			}
		});
	}
}
