package valmefen.storybaby.activity;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;

/**
 * Runs up to maxConcurrent DownloadTask instances and reports every state change to each
 * registered Handler as a Message, with an event code in arg1 and the Download in obj.
 */
public class DownloadService1 extends Service {


	/**
	 * Static and shared by every instance; onCreate replaces the 3 with AppHelper.getDownNumber,
	 * so the literal only holds until the first onCreate.
	 */
	public static int maxConcurrent = 3;
	/**
	 * Static, so registrations outlive a service instance until onDestroy clears them; keyed by
	 * hashCode, so registering the same Handler twice keeps one entry. Concurrent, because the
	 * download threads iterate it while screens register on the main thread.
	 */
	private static Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	public String mediaServerHost;
	/**
	 * Tasks stay here after they finish or are cancelled until scheduleDownloads or startAll
	 * prunes them, so size() also counts tasks that are no longer running.
	 */
	private List<DownloadTask> tasks = new ArrayList<DownloadService1.DownloadTask>();
	private StoryApplication app;
	/**
	 * Streams one URL into a ".dwl" file beside the destination; the file reaches the destination
	 * path only in onDownloadFinished.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, ErrorResponse>
	{
		private ErrorResponse result = null;
		private boolean running = true;
		private boolean paused = false;
		private Download download = null;
		/**
		 * When set, a successful finish of this task calls scheduleDownloads so a freed slot picks
		 * up the next entry.
		 */
		private boolean restartPending = false;

		public boolean isPaused()
		{
			return paused;
		}
		public Download getDownload()
		{
			return download;
		}
		public DownloadTask(Download dd)
		{
			super();
			download = dd;
		}
		@Override
		protected ErrorResponse doInBackground(
				String... params) {
			return download(params);
		}
		/**
		 * params must hold at least the URL at index 0 and the destination at index 1; both are
		 * read before the try, so a shorter array throws out of doInBackground.
		 */
		protected ErrorResponse download(String... params){


			int count = 0;
			final String inUrl = params[0];
			File dest;
			InputStream stream = null;
			FileOutputStream fos = null;
			final String destination = params[1];

			try

			{

				// Writing to a sibling file keeps partial data off the final path, e.g.
				// destination "/x/a.mp3" is written as "/x/a.mp3.dwl".
				dest = new File(destination + ".dwl");
				// Downloads from the configured media host instead of the host named in the URL.
				URL url = new URL(inUrl.replace("media.example", app.getMediaServerHost()));
				URLConnection connection = url.openConnection();
				connection.connect();
				stream = connection.getInputStream();
				// getContentLength returns -1 when the server sends no length, so totalSize can be -1.
				int fileLength = connection.getContentLength();
				download.totalSize = fileLength;
				download.status = 1;//downloading

				if(stream != null)
				{
					fos = new FileOutputStream(dest);
					byte buffer[] = new byte[1024];

					while (true) {

						// While paused the connection stays open and nothing is read; the loop
						// polls every 500 ms until resume clears the flag. A cancel(true)
						// interrupts the thread, and if that lands in Thread.sleep the
						// InterruptedException ends the task through the catch.
						if (paused) {

							AppHelper.logDebug("paused:" + paused);

							Thread.sleep(500);
						}
						else
						{
							int readed = stream.read(buffer);
							if(readed != -1 ){
								fos.write(buffer, 0, readed);
								count += readed;
								download.downloadedSize = count;
								// A message goes to every handler after each read of up to 1024
								// bytes, so a 1 MB file posts about 1024 progress messages per
								// handler.
								for(Handler h:handlers.values()) {
									Message msg = Message.obtain();
									msg.arg1 = 10;//progress
									msg.obj = download;
									h.sendMessage(msg);
								}
							}else
								break;

							if(!running || isCancelled())
								break;
						}

					}

					running = false;
					stream.close();
					fos.close();

				} else{

					throw new RuntimeException("stream is null");

				}

			} catch (Exception e) {
				AppHelper.logDebug("error: " + e.getMessage());
				try {
					if (stream != null)
						stream.close();
					if (fos != null)
						fos.close();
				} catch (Exception x) {
				}
				result = new ErrorResponse();
				result.code = R.string.error_NetWorkErr;
				result.message = getString(R.string.error_NetWorkErr);
			}

			return result;
		}

		public void pause()
		{
			paused = true;
		}
		public void resume()
		{
			paused = false;
		}
		public void requestRestart()
		{
			restartPending = true;
		}
		/**
		 * For a cancelled task AsyncTask calls this instead of onPostExecute, so
		 * onDownloadFinished (rename, completion message, rescheduling) does not run.
		 */
		protected void onCancelled()
		{
			AppHelper.logDebug("onCancelled");
			running = false;
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(ErrorResponse result) {
			onDownloadFinished(result);
		}
		/**
		 * Runs on the main thread. A null result is the success path: the ".dwl" file replaces
		 * whatever is at filePath.
		 */
		protected void onDownloadFinished(ErrorResponse result)
		{
			if(result != null)
			{//finished on error
				AppHelper.showToast(DownloadService1.this, result.message, Toast.LENGTH_LONG);
				download.status = 3;//download error
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 6;//error
					msg.obj = download;
					h.sendMessage(msg);
				}
			}
			else
			{//finished on success
				AppHelper.logDebug("download.title = " + download.title);
				AppHelper.logDebug("download.media = " + download.media.title + download.media.mediaId);
				File dest = new File(download.filePath);
				AppHelper.logDebug("download.saveAs = " + download.filePath);
				// File.renameTo does not overwrite an existing target on every platform, so the
				// old file is removed first.
				if(dest.exists())
					dest.delete();
				new File(download.filePath + ".dwl").renameTo(dest);
				AppHelper.logDebug("rename download cache to:" + dest.getName());
				download.status = 2;//download completed
				// Moved out of the queue here, so scheduleDownloads below does not start it again.
				app.addDownload(download.media);
				app.removeDownloading(download.media.mediaId);
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 5;//completed
					msg.obj = download;
					h.sendMessage(msg);
				}
			}

			// Only a success of a task started with resumeMode true, or flagged again by startAll,
			// pulls the next queued entry here; a failure starts nothing.
			if(result == null && restartPending)
				scheduleDownloads();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	@Override
	public void onCreate()
	{

		Logger.info("APP", "Download Service onCreate");
		app = StoryApplication.getInstance();
		mediaServerHost =  StoryApplication.getInstance().getMediaServerHost();

		maxConcurrent = AppHelper.getDownNumber(this);
		AppHelper.logDebug("downloadingCount = "+maxConcurrent);

	}

	/*
	 * Handles the download command given as the intent action.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		AppHelper.logDebug("Download Service1 onStart");
		if ( intent != null ) {
			String action = intent.getAction();
			AppHelper.logDebug("Download Service1 onStart, action:" + action);
			if( action != null ){
				// The action must be a decimal integer string or parseInt throws. Codes 103, 104
				// and 107 all cancel and then schedule the next entry; 1111 resumes an existing
				// task or else starts a new one.
				switch (Integer.parseInt(action)) {

					case 103: {
						String dwUrl = intent.getStringExtra("Url");
						cancelDownload(dwUrl, true);
						break;
					}
					case 104: {
						String dwUrl = intent.getStringExtra("Url");
						cancelDownload(dwUrl, true);
						break;
					}
					case 109: {
						AppHelper.logDebug("Download Service1 ACTION_START");
						String dwUrl = intent.getStringExtra("Url");
						startDownload(dwUrl);
						break;
					}
					case 105: {
						String dwUrl = intent.getStringExtra("Url");
						pauseDownload(dwUrl);
						break;
					}
					case 107: {
						String dwUrl = intent.getStringExtra("Url");
						cancelDownload(dwUrl, true);
						break;
					}
					case 1111: {
						String dwUrl = intent.getStringExtra("Url");
						if( !resumeDownload(dwUrl) )
							startDownload(dwUrl);
						break;
					}
					case 110: {//start all
						startAll();
						break;
					}
					case 106: {//pause all
						pauseAll();
						break;
					}
					case 108: {//cancel all
						cancelAll();
						break;
					}
					case 101: {
						for (MediaEntity entity : app.getDownloading()) {
							Download dd = new Download();
							String fileName = FileUtil.buildFileName(entity);

							File ff = new File(AppHelper.storagePath+fileName);
							if(!ff.exists()){

								dd.media = entity;
								dd.url = entity.url;
								dd.filePath = AppHelper.storagePath + fileName;
								dd.title = entity.title;
							}
						}
						break;
					}
				}

			}
		}
	}
	/**
	 * Start all download tasks in queue.
	 */
	public boolean startAll(){
		// Finished tasks are dropped first, so they hold no slot and a failed entry starts again.
		// An entry that already has a task is resumed and flagged to reschedule on finish. A new
		// task starts only while tasks.size() is below maxConcurrent; otherwise the entry is
		// announced with arg1 1 and status 0.
		removeFinishedTasks();
		for (MediaEntity entity : app.getDownloading()) {
			Download dd = new Download();
			String fileName = FileUtil.buildFileName(entity);

			dd.media = entity;
			dd.url = entity.url;
			dd.filePath = AppHelper.storagePath + fileName;
			AppHelper.logDebug("2 dd.saveAs = " + dd.filePath);

			dd.title = entity.title;
			boolean taskExisting = false;
			if( tasks != null )
			{
				for(DownloadTask task:tasks)
				{
					// Tasks are matched by comparing their download's url with the entity's url.
					if(task.getDownload().url.equals(dd.url))
					{
						taskExisting = true;
						task.requestRestart();
						this.resumeDownload(dd.url);
						break;
					}
				}
			}
			if( taskExisting == false && ( tasks == null || tasks.size() < maxConcurrent ) )
			{

				File ff = new File(AppHelper.storagePath+fileName);
				if(!ff.exists()){

					ff.delete();
				}

				startTask(dd, true);
			}
			else
			{
				dd.status = 0;
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 1;//scheduled
					msg.obj = dd;
					h.sendMessage(msg);
				}
			}
		}
		return true;
	}
	/**
	 * Start download specified url
	 */
	public boolean startDownload(String url){
		// Only the first entity with the given url is started, and a null url starts nothing. Any
		// file already at the target is deleted. resumeMode is false, so finishing this task does
		// not pull the next entry.
		for (MediaEntity entity : app.getDownloading()) {
			if (url != null && url.equals(entity.url)) {
				Download dd = new Download();
				String fileName = FileUtil.buildFileName(entity);
				File ff = new File(AppHelper.storagePath+fileName);
				if(ff.exists()){

					ff.delete();
				}

				dd.media = entity;
				dd.url = entity.url;
				dd.filePath = AppHelper.storagePath + fileName;
				AppHelper.logDebug("3 dd.saveAs = " + dd.filePath);
				dd.title = entity.title;
				startTask(dd, false);
				break;
			}
		}
		return true;
	}
	/**
	 * Resume download specified url
	 * @param url url of download
	 * @return true if appropriate task exists for the download
	 */
	public boolean resumeDownload(String url)
	{
		// Returns at the first task whose url equals url and that is not cancelled; a null url
		// returns false rather than throwing.
		for(DownloadTask task:tasks){
			Download d = task.getDownload();
			if(d.url.equals(url) && !task.isCancelled())
			{//Found
				task.resume();
				d.status = 1;//downloading
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 11;//resumed
					msg.obj = d;
					h.sendMessage(msg);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Pause a running download.
	 * @param url URL of download to pause
	 * @return true if appropriate download found
	 */
	public boolean pauseDownload(String url){
		for(DownloadTask task:tasks){
			Download d = task.getDownload();

			if(d.url.equals(url))
			{
				//Found
				task.pause();
				d.status = 4;
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 9;//paused
					msg.obj = d;
					h.sendMessage(msg);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Pause all running download tasks
	 * @return true
	 */
	public boolean pauseAll(){
		// After pausing the running tasks, a paused message goes out for every downloading entity
		// on fresh Download objects. An entry that has a task therefore reaches each handler
		// twice.
		if( tasks != null )
		{
			for( DownloadTask task : tasks )
			{
				Download d = task.getDownload();
				if( task.isPaused() == false )
				{
					//Found
					AppHelper.logDebug(d.title + "   pause");
					task.pause();
					d.status = 4;
					for(Handler h:handlers.values()) {
						Message msg = Message.obtain();
						msg.arg1 = 9;//paused
						msg.obj = d;
						h.sendMessage(msg);
					}
				}
			}
		}
		for (MediaEntity entity : app.getDownloading()) {
			Download dd = new Download();
			String fileName = FileUtil.buildFileName(entity);

			dd.media = entity;
			dd.url = entity.url;
			dd.filePath = AppHelper.storagePath + fileName;
			AppHelper.logDebug("4 dd.saveAs = " + dd.filePath);
			dd.title = entity.title;
			dd.status = 4;
			for(Handler h:handlers.values()) {
				Message msg = Message.obtain();
				msg.arg1 = 9;//paused
				msg.obj = dd;
				h.sendMessage(msg);
			}
		}

		return true;
	}

	/**
	 * Start downolad task specified.
	 * @param d Download object
	 * @param resumeMode true to schedule queued downloads when this one succeeds
	 */
	private void startTask(Download d, boolean resumeMode)
	{
		// Without a mounted SD card the request ends with a toast: no task is added and no message
		// is sent.
		if(!FileUtil.isSdCardMounted()){
			AppHelper.showToastResId(DownloadService1.this, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
		}
		else{
			d.status = 0;
			DownloadTask task = new DownloadTask(d);
			if(resumeMode)
				task.requestRestart();
			// execute and add both run on the calling thread, and onPostExecute is posted to the
			// main thread, so the task is in the list before it can finish.
			task.execute(new String[]{d.url, d.filePath});
			tasks.add(task);
			for(Handler h:handlers.values()) {
				Message msg = Message.obtain();
				msg.arg1 = 1;//started
				msg.obj = d;
				h.sendMessage(msg);
			}
		}
	}

	/**
	 * Cancel download specified.
	 * @param url URL of download to cancel.
	 * @param triggerNext true if to start next download in queue.
	 * @return true if dowload specified found.
	 */
	public boolean cancelDownload(String url, boolean triggerNext){
		// AsyncTask reports FINISHED only after doInBackground returns. A scheduleDownloads right
		// after cancel still sees this task and counts it against maxConcurrent.
		for(DownloadTask task:tasks){
			Download d = task.getDownload();
			if(d.url.equals(url))
			{//Found
				task.cancel(true);
				d.status = 3;
				for(Handler h:handlers.values()) {
					Message msg = Message.obtain();
					msg.arg1 = 8;//cancelled
					msg.obj = d;
					h.sendMessage(msg);
				}
				if(triggerNext)
					scheduleDownloads();
				return true;
			}
		}
		return false;
	}
	private void removeFinishedTasks(){
		//remove finished/completed DownloadTask
		if(tasks != null) {
			// The loop runs backward so remove(i) does not shift entries not yet visited.
			for(int i = tasks.size()-1;i>=0;i--) {
				DownloadTask task = tasks.get(i);
				AppHelper.logDebug("d.getStatus():" + task.getStatus());
				if(task != null) {
					if(task.getStatus().equals(AsyncTask.Status.FINISHED) || task.getDownload().status == 2)
						tasks.remove(i);
				}
			}
		}
	}
	/**
	 * Schedule downloads among queue.
	 */
	public boolean scheduleDownloads(){
		removeFinishedTasks();
		AppHelper.logDebug("listDownloadTask.size():" + tasks.size());
		List<MediaEntity> list = app.getDownloading();
		AppHelper.logDebug("downloadingList():" + list.size());
		
		// Free slots are filled in list order, and entries that already have a task are skipped.
		// The loop stops at the first entity met when the list is full.
		for (MediaEntity entity : list) {
			if( tasks == null || tasks.size() < maxConcurrent )
			{	boolean found = false;
			for(DownloadTask task:tasks){
				Download d = task.getDownload();
				if(d.url.equals(entity.url))
				{//Found
					found = true;
					break;
				}
			}
			if(found == false )
			{
				Download dd = new Download();
				String fileName = FileUtil.buildFileName(entity);

				File ff = new File(AppHelper.storagePath+fileName);
				if(!ff.exists()){

					ff.delete();
				}

				dd.media = entity;
				dd.url = entity.url;
				dd.filePath = AppHelper.storagePath + fileName;
				AppHelper.logDebug("1 dd.saveAs = " + dd.filePath);

				dd.title = entity.title;
				startTask(dd, true);
			}
			}else
				break;
		}
		return false;
	}
	/**
	 * Cancel all running download tasks
	 */
	public void cancelAll()
	{
		// Every task is cancelled but stays in tasks; afterwards the app clears media for category
		// 5.
		for(DownloadTask task:tasks){
			Download d = task.getDownload();
			task.cancel(true);
			d.status = 3;
			for(Handler h:handlers.values()) {
				Message msg = Message.obtain();
				msg.arg1 = 8;//cancelled
				msg.obj = d;
				h.sendMessage(msg);
			}
		}
		app.clearCategoryMedia(5);
	}

	@Override
	public void onDestroy()
	{
		// handlers is static, so clearing it drops registrations made by other components, and
		// they must register again.
		cancelAll();
		handlers.clear();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void registerHandler(Handler handler) {
		handlers.put(handler.hashCode(), handler);
	}

	public static void unregisterHandler(Handler handler) {
		handlers.remove(handler.hashCode());
	}
}
