/*
 * Runs one speech recognition session as a state machine that moves through init, start,
 * recording, stoprecord and waitresult, with runState dispatching one step per call. Audio frames
 * come in through writeAudio or enqueueAudio into audioQueue, and each frame passed to the engine
 * is moved to sentAudioQueue. While recording, the session polls the engine for results, and end
 * of speech or a timeout moves it to draining the remaining audio and waiting for the final
 * result. Results go to the listener through deliverResult or deliverFinalResult, which end the
 * session. onEnd then records traffic and log fields, calls onCancel or onEnd, and removes the
 * session from SessionManager.
 */
package com.iflytek.msc.recognize;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.tracking.SessionManager;
import com.iflytek.tracking.Tracker;
import com.iflytek.config.ConfigUtil;
import com.iflytek.record.AudioRecorder;
import com.iflytek.speech.AudioParams;
import com.iflytek.speech.RecognitionResult;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.SdkConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.msc.session.BaseSession;
import com.iflytek.msc.util.ConnectionHelper;
import com.iflytek.msc.util.Logger;
import com.iflytek.msc.util.ResultParser;
import com.iflytek.msc.util.StatTrace;
import com.iflytek.msc.util.TimeFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RecognitionSession extends BaseSession implements AudioRecorder.Listener{
	
	/**
	 * 上传流量
	 */
	public static int upFlow = 0;

	/**
	 * 下载流量
	 */
	public static int downFlow = 0;

	/**
	 * Volatile so a listener set in startListening is seen by whichever thread later reads it for
	 * callbacks.
	 */
	protected volatile RecognizerListener listener = null;
	
	/**
	 * 开启录音后就开始记时，记录了应用程序启动后的时间（包含睡眠时间）
	 */
	protected long recordStartElapsed = 0;
	
	/**
	 * 开启录音后就开始记时，记录了开始录音时的系统时间
	 */
	protected long recordStartMillis = 0;
	
	/**
	 * 是否用户主动停止录音
	 */
	protected boolean userStopped = false;
	
	/**
	 * Wall-clock time of the previous frame write in feedAudio. It starts at 0, so the first write
	 * is never throttled.
	 */
	private long lastWriteTime = 0;
	
	/**
	 * 是否使用长超时
	 */
	protected boolean useLongTimeout = true;
	
	protected SpeechEngine engine = new SpeechEngine();
	
	/**
	 * 录音机
	 */
	protected AudioRecorder recorder = null;
	
	/**
	 * Passed to engine.start, and in prepareSession it chooses the default speech timeout.
	 */
	protected String scene = null;
	
	/**
	 * 语法
	 */
	protected String grammar = null;
	
	/**
	 * 待发送的音频队列
	 */
	protected ConcurrentLinkedQueue audioQueue = null;
	
	/**
	 * 已发送的音频按发送顺序排序
	 */
	protected ConcurrentLinkedQueue sentAudioQueue = null;
	
	/**
	 * 识别结果
	 */
	protected ArrayList resultList = null;
	
	/**
	 * 带音频队列的构造
	 * 
	 * @param audioQueue
	 * @param context
	 */
	public RecognitionSession(ConcurrentLinkedQueue audioQueue, Context context){
		super(context);
		sentAudioQueue = new ConcurrentLinkedQueue();
		// The caller's queue is shared, so frames the caller adds are consumed by this session.
		this.audioQueue = audioQueue;
		resultList = new ArrayList();
		this.userStopped = false;
	}
	
	/**
	 * 无音频队列的构造
	 * 
	 * @param context
	 */
	public RecognitionSession(Context context){
		super(context);
		audioQueue = new ConcurrentLinkedQueue();
		sentAudioQueue = new ConcurrentLinkedQueue();
		resultList = new ArrayList();
		this.userStopped = false;
	}
	
	@Override
	public void cancel(){
		// The cancel mark is tracked only when a session is actually active, not when it is idle
		// or already ending.
		if(this.getState() != State.exited && this.getState() != State.exiting && this.getState() != State.idle){
			Tracker.tagged("asr").mark("asr.cancel");
		}
		
		if (recorder != null) {
			recorder.stop();
		}
		
		// A cancel during recording counts as a user stop, which onEnd logs as rec_ustop=1.
		if(this.getState() == State.recording){
			userStopped = true;
		}

		super.cancel();
	}
	
	@Override
	public void setError(SpeechError e) {
		// The error is kept so that onEnd can log it and pass it to listener.onEnd.
		this.error = e;
		finishSession();
	}
	
	/**
	 * 开始识别
	 * 
	 * @param scene
	 * @param config
	 * @param grammar
	 * @param listener
	 */
	public synchronized void startListening(String scene, String config, String grammar, RecognizerListener listener){
		Tracker.getInstance().start("asr", config);
		this.listener = listener;
		// "sms" is used only when both scene and grammar are empty. For example, a null scene with
		// grammar "g" leaves scene null.
		if(!TextUtils.isEmpty(scene) || !TextUtils.isEmpty(grammar)){
			this.scene = scene;
		}else{
			this.scene = "sms";
		}
		
		setSceneName(config);
		this.grammar = grammar;	
		Logger.log("startListening called");
		startSession();
	}
	
	/**
	 * 添加音频数据
	 * 
	 * @param buffer
	 */
	public void enqueueAudio(byte[] buffer) {
		// Null and empty buffers are dropped, so a null from poll always means the queue is empty.
		if (buffer == null || buffer.length == 0)
			return;
		
		audioQueue.add(buffer);
	}
	
	public void onVolume(byte[] data,int volume){
		if (listener != null && state != State.exiting){
			listener.onVolumeChanged(volume);
		}
	}
	
	@Override
	public void writeAudio(byte[] buffer, int offset, int length){
		if (length > 0 && state != State.exiting){
			// The slice is copied so that the queued frame does not depend on later writes into
			// the caller's buffer.
			byte[] audioBuf = new byte[length];
			System.arraycopy(buffer, offset, audioBuf, 0, length);
			this.enqueueAudio(audioBuf);
		}
	}
	
	/**
	 * Moves every pending frame into sentAudioQueue and returns that same queue object, not a
	 * snapshot.
	 */
	public ConcurrentLinkedQueue drainAudio(){
		while(true){
			byte[] audio = (byte[]) audioQueue.poll();
			
			if(audio == null)
				break;
			
			sentAudioQueue.add(audio);
		}
		return sentAudioQueue;		
	}
	
	protected void writeAudioFrame(byte[] buffer,boolean checkStatus) throws SpeechError{
		StatTrace.record("QISRAudioWrite", "" + buffer.length);

		engine.write(buffer, buffer.length);

		// Status and volume are read only when checkStatus is true. Status 3 ends speech instead of
		// reporting volume.
		if(checkStatus){
			// Status 1 only records an event. Any status other than 3 still reports volume.
			int audioStatus = engine.getAudioStatus();
			if (audioStatus == 1){
				Tracker.tagged("asr").event("asr.bos");
			}
			if (audioStatus == 3){
				Tracker.tagged("asr").event("asr.eos");
				this.onSpeechEnd();
			}else{
				int volume = engine.getVolume();
				Logger.log("QISRAudioWrite volume:" + volume);
				
				this.onVolume(buffer,volume);
			}
		}
	}
	
	/**
	 * Passes false to stopRecognize, so an engine end-of-speech or a timeout is not logged as a
	 * user stop. It does nothing outside the recording state.
	 */
	public void onSpeechEnd(){
		if(State.recording == state){
			stopRecognize(false);
			if (listener != null)
				listener.onEndOfSpeech();
		}
	}
	
	/**
	 * Succeeds only from recording. The stoprecord state it enters still feeds the queued audio
	 * before stopping the engine.
	 */
	public synchronized boolean stopRecognize(boolean userStop) {
		boolean result = false;
		
		if (state != State.recording) {
			// 不在录音状态，不能结束录音
			Logger.log("stopRecognize fail  status is :" + state);
			return result;
		} else {			
			if (recorder != null){
				recorder.stop();
			}

			userStopped = userStop; 
			setState(State.stoprecord);
			
			result = true;
		}

		return result;
	}
	
	/**
	 * Wraps the raw engine result as a single RecognitionResult. It returns an empty list when the
	 * engine has no result.
	 */
	public ArrayList buildResultList(){
		ArrayList list = new ArrayList();
		try {
			RecognitionResult res = new RecognitionResult();
			if(engine.getResult() != null){
				res.text = new String(engine.getResult(), "utf-8");
				
				list.add(res);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Network mode uses parseList and local mode uses parseAllList. The session is finished even
	 * when the listener is null or the state is exiting.
	 */
	public void deliverFinalResult() throws SpeechError, UnsupportedEncodingException{
		if (listener != null && state != State.exiting){
			if(!multiResult){
				ArrayList list;
				if(!ConfigUtil.isLocalMode(getConfig())){
					list = ResultParser.parseList(engine.getResult(), "utf-8");
				}else{
					list = ResultParser.parseAllList(engine.getResult(), "utf-8");
				}
				listener.onResult(list, true);
			}else{
				ArrayList list = this.buildResultList();
				listener.onResult(list, true);
			}
		}
		
		finishSession();
	}
	
	@Override
	protected void prepareSession(){
		// For example, a long scene defaults to 30000 ms and any other scene to 20000 ms. A
		// configured speech_timeout of 15000 replaces either value.
		this.useLongTimeout = ConfigUtil.isLongScene(scene);
		if(this.useLongTimeout){
			this.speechTimeout = 30000;
		}else{
			this.speechTimeout = 20000;
		}
		this.speechTimeout = getConfig().getInt("speech_timeout", this.speechTimeout);
		Logger.log("mSpeechTimeOut=" + speechTimeout);
		
		super.prepareSession();
	}
	
	@Override
	protected void runState() throws SpeechError, UnsupportedEncodingException, InterruptedException{
		// Only one step runs per call, and each step advances the state by calling setState.
		if (state == State.init){
			connect();
		}else if (state == State.start){
			onStartState();
		}else if (state == State.recording){
			onRecordingState();
		}else if (state == State.stoprecord){
			onStopRecordState();
		}else if (state == State.waitresult){
			onWaitResultState();
		}

		super.runState();
	}

	@Override
	protected void onEnd(){
		Logger.log("onSessionEnd");

		releaseRecorder();

		upFlow = engine.getFlow("upflow");
		downFlow = engine.getFlow("downflow");
		String loginId = engine.getProperty("loginid");
		Tracker.tagged("asr").put("lgid", loginId);
		sessionId = engine.getProperty("sid");
		Tracker.tagged("asr").put("sid", sessionId);
		
		// With asr_nme enabled, a session that ends with no results and no error is reported as
		// error 11/10118.
		if(resultList.size() <= 0 && error == null){
			if(getConfig().getBoolean("asr_nme", false)){
				error = new SpeechError(11, 10118);
			}
		}
		
		StatTrace.record("QISRSessionEnd", null);
		engine.putLog("rec_start", TimeFormatter.format(recordStartMillis));
		engine.putLog("rec_ustop",userStopped ? "1":"0");	
		// The outcome is chosen in priority order: a user abort first, then an error, then
		// success.
		if(userAborted){
			engine.putLog("user abort");
		}else if(error != null){
			engine.putLog("error" + error.getErrorCode());
		}else{
			engine.putLog("success");
		}

		if(error != null){
			Tracker.tagged("asr").event(error.getErrorCode());
		}
		super.onEnd();
		Tracker.tagged("asr").event("end");

		// 通知用户，识别结束
		if (listener != null){
			// 如果是用户取消，应当回调onCancel
			if(userAborted){
				Logger.log("RecognizerListener#onCancel");
				listener.onCancel();
			}else{
				Logger.log("RecognizerListener#onEnd");
				listener.onEnd(error);
			}
		}
		// The session counts as successful for tracking only when no error was set.
		Tracker.getInstance().finish(context, error == null);
		
		// 从session manager中删除当前session
		SessionManager.getInstance().removeSession(context);
	}
	
	/**
	 * hasResult delivers a partial result and resultOver delivers the last one. Any other engine
	 * state does nothing on this pass.
	 */
	private void handleEngineState() throws SpeechError, UnsupportedEncodingException{
		SpeechEngine.ResultState resultState = engine.getResultState();
		
		switch(resultState){			
		case hasResult:
			handleResult(false);
			break;
		case resultOver:
			handleResult(true);
			break;
		default :
			break;
		}
	}
	
	private void handleResult(boolean isLast) throws SpeechError, UnsupportedEncodingException{
		StatTrace.record("QISRGetResult", null);
		Tracker.tagged("asr").event("rsp");
		
		// Resetting resultTime makes the waitresult timeout count from the most recent result.
		resultTime = SystemClock.elapsedRealtime();
		
		if(engine.getResult() != null && engine.getResult().length > 0){
			resultList.add(new String(engine.getResult(),"utf-8"));
		}
		
		// With a grammar or a "grt" config key, each result goes through deliverFinalResult, which
		// ends the session at once.
		if(hasPendingResult()){
			this.deliverFinalResult();
		}else{
			this.deliverResult(isLast);
		}
	}
	
	private boolean hasPendingResult() {
		if(!TextUtils.isEmpty(grammar)){
			return true;
		}
		
		if(getConfig().contains("grt"))
			 return true;
		
		return false;
	}

	public void deliverResult(boolean isLast) throws UnsupportedEncodingException{
		Logger.log("msc result time:" + System.currentTimeMillis());	
		RecognitionResult res = new RecognitionResult();
		res.text = ResultParser.parseText(engine.getResult(),"utf-8");
		ResultParser.fillResult(res,engine.getResult(),"utf-8");
		
		boolean hasData = true;
		// A non-last result ends the session only when the parser marks it complete or it has
		// candidates. For example, zero candidates and not complete calls onResult with false and
		// keeps waiting.
		if(!isLast){
			// 结果没结束的情况，应有识别结果
			hasData = isLast || ResultParser.resultComplete || res.candidates.size()>0;
		}
		
		if (listener != null && state != State.exiting){
			if(!multiResult){
				ArrayList list = new ArrayList();
				list.add(res);
				listener.onResult(list, hasData);
			}else{				
				ArrayList list = this.buildResultList();
				listener.onResult(list, hasData);
			}
		}

		// 识别结束，结束会话过程
		if(hasData)
			finishSession();
	}
	
	/**
	 * Sleeps 10 ms only while still waiting, then calls checkTimeout with the time since the last
	 * result.
	 */
	void onWaitResultState() throws SpeechError, UnsupportedEncodingException, InterruptedException{
		releaseRecorder();				
		handleEngineState();		

		if (state == State.waitresult)
			Thread.sleep(10);
		
		checkTimeout(resultTime, resultTimeout);
	}
	
	/**
	 * Nulling the field makes repeated calls from several states harmless.
	 */
	private void releaseRecorder(){
		if(recorder != null){
			recorder.stop();
			recorder = null;
		}
	}
	
	void onStartState() throws SpeechError, UnsupportedEncodingException, InterruptedException{
		Logger.log("start  record");
		
		recorder = new AudioRecorder(AudioParams.sampleRate(),AudioParams.bufferSize());
		// The session is attached as recorder listener only when it is not already exiting.
		if (state != State.exiting){
			recorder.setListener(this);
		}
		recordStartElapsed = SystemClock.elapsedRealtime();
		recordStartMillis = System.currentTimeMillis();
			
		StatTrace.record("QISRSessionBegin", null);
		
		int ret = engine.start(this.context, this.scene, this.getConfig(), this.grammar, this.useLongTimeout);
		
		// 引擎返回10129时重试，超过800毫秒则报错
		while(ret == 10129 && state == State.start){
			if(System.currentTimeMillis() - recordStartMillis >= 800){
				throw new SpeechError(30000, 10129);
			}
			Thread.sleep(10);
			ret = engine.start(this.context, this.scene, this.getConfig(), this.grammar, this.useLongTimeout);
		}
		setState(State.recording);
		if (state != State.exiting && listener != null)
			listener.onBeginOfSpeech();
	}
	
	/**
	 * Feeds one frame per pass. Only once the queue is empty does it stop the engine and move to
	 * waitresult.
	 */
	void onStopRecordState() throws SpeechError, InterruptedException{
		releaseRecorder();
		
		boolean hasAudio = this.feedAudio(true);
		if (!hasAudio){
			engine.stop();			
			setState(State.waitresult);
		}
	}
	
	/**
	 * The network connection is made only outside local mode, but the engine is initialised in
	 * both modes.
	 */
	void connect() throws SpeechError, UnsupportedEncodingException{
		Logger.log("start connecting");
		if(!ConfigUtil.isLocalMode(getConfig())){
			// 建立网络连接
			ConnectionHelper.connect(context);
		}

		SpeechEngine.init(context,SdkConfig.getInstance().getInitParam());
		
		setState(State.start);
	}
	
	/**
	 * Results are checked only after a frame was written, and an empty queue sleeps 20 ms. For
	 * example, 20000 ms after recording started, onSpeechEnd stops recording even if audio is
	 * still arriving.
	 */
	void onRecordingState() throws SpeechError, UnsupportedEncodingException, InterruptedException{
		boolean gotAudio = feedAudio(true);
		if (gotAudio){
			if (engine.hasResult()){
				handleEngineState();
			}
		}else{
			Thread.sleep(20);
		}
		
		if ((SystemClock.elapsedRealtime() - recordStartElapsed) > speechTimeout){
			this.onSpeechEnd();
		}		
	}
	
	/**
	 * Writes at most one frame per call and returns false only when the queue is empty. If the
	 * previous write was under 10 ms ago and more frames are waiting, it sleeps 10 ms to space out
	 * writes.
	 */
	public boolean feedAudio(boolean checkStatus) throws SpeechError, InterruptedException{
		boolean gotAudio = true;
		if(audioQueue.size() == 0){
			gotAudio = false;
		}else{					
			byte[] buffer = (byte[]) audioQueue.poll();
			sentAudioQueue.add(buffer);
			writeAudioFrame(buffer, checkStatus);
			
			// 连续写入间隔不足10毫秒且仍有数据时稍作等待
			long current = System.currentTimeMillis();
			if(current - lastWriteTime < 10 && audioQueue.size() > 0){
				Thread.sleep(10);
			}
			
			lastWriteTime = current;
		}
		return gotAudio;
	}
}
