package com.iflytek.msc.session;

import android.content.Context;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

import com.iflytek.msc.util.ParamMap;
import com.iflytek.speech.SpeechError;

/**
 * Stand-in for the iFlytek MSC speech SDK's session base: startSession() runs the subclass's
 * runState() on a thread of its own, state after state, until finishSession() or an error; then
 * onEnd().
 */
public abstract class BaseSession {
	public enum State {
		idle, init, start, recording, stoprecord, waitresult, exiting, exited
	}

	protected final Context context;
	protected volatile State state = State.idle;
	protected SpeechError error = null;
	protected int speechTimeout = 20000;
	protected long resultTime = 0;
	protected long resultTimeout = 20000;
	protected boolean multiResult = false;
	protected volatile boolean userAborted = false;
	protected String sessionId = null;
	private ParamMap config = new ParamMap(null);

	public BaseSession(Context context) {
		this.context = context;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public ParamMap getConfig() {
		return config;
	}

	/** Takes the session's parameters ("key=value,..."). */
	public void setSceneName(String params) {
		config = new ParamMap(params);
	}

	public abstract void setError(SpeechError e);

	public void cancel() {
		userAborted = true;
		finishSession();
	}

	public void finishSession() {
		setState(State.exiting);
	}

	/** Ends the session with a time-out error (10114) once timeout ms have passed since start. */
	protected void checkTimeout(long start, long timeout) throws SpeechError {
		if (SystemClock.elapsedRealtime() - start > timeout) {
			throw new SpeechError(0, 10114);
		}
	}

	protected void prepareSession() {
		resultTime = SystemClock.elapsedRealtime();
		setState(State.init);
	}

	public void startSession() {
		prepareSession();
		new Thread("RecognitionSession") {
			public void run() {
				while (state != BaseSession.State.exiting) {
					try {
						runState();
					} catch (SpeechError e) {
						setError(e);
					} catch (Exception e) {
						// the stand-ins throw nothing else (utf-8 is always there, no one interrupts)
						throw new IllegalStateException(e);
					}
				}
				onEnd();
			}
		}.start();
	}

	protected void runState() throws SpeechError, UnsupportedEncodingException, InterruptedException {
	}

	protected void onEnd() {
		setState(State.exited);
	}
}
