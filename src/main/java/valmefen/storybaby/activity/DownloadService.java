/*
 * A started service that downloads media files one at a time. onStart reads an action string and
 * drives addDownload, removeDownload, startDownload, stopDownload and clearDownloads.
 * currentDownload is the running item and pendingQueue holds the waiting ones; startNextDownload
 * polls the next one when a DownloadTask finishes or a stop asks to advance. Each change is posted
 * as a Message to every Handler in the static clientHandlers map, and its arg1 depends on where it
 * is sent: 1 when a task starts, 3 after list changes, 4 on cancel, 5 on success, 6 on failure, 7
 * before advancing, and 8 on stop.
 */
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;

public class DownloadService extends Service {
	/**
	 * Static, so it outlives a single service instance until onDestroy clears it. Every value must
	 * be a Handler, because each broadcast loop casts it.
	 */
	static Map clientHandlers = new HashMap();
	private StoryApplication application;
	/**
	 * Downloads waiting behind currentDownload; the current one is never in here.
	 */
	private Queue pendingQueue = new LinkedList();
	private MediaEntity emptyEntity = new MediaEntity();
	private Download currentDownload = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.info("APP", "Download Service onCreate");
		pendingQueue.clear();
		application = StoryApplication.getInstance();
	}

	/**
	 * Every added Download keyed by url; entries leave only through removeDownload and onDestroy.
	 * The map itself is sent as m.obj, so clients get this same object.
	 */
	private Map downloadsByUrl = new HashMap();
	DownloadTask downloadTask = null;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			Logger.info("APP", "Download Service onStart, action:" + action);
			if (action == null) {
				return;
			}
			// Each entity in the application's downloading list becomes a new Download, with any
			// file already at its target path deleted first. The first one starts if nothing is
			// current, and the rest queue.
			if (action.equals("add")) {
				List mediaEntities = application.getDownloading();
				Iterator it = mediaEntities.iterator();
				while (it.hasNext()) {
					MediaEntity mediaEntity = (MediaEntity) it.next();
					Download download = new Download();
					String fileName = FileUtil.getFileName(mediaEntity.url);
					File tempFile = new File(AppHelper.storagePath + fileName);
					if (tempFile.exists()) {
						tempFile.delete();
					}
					download.media = mediaEntity;
					download.url = mediaEntity.url;
					download.filePath = AppHelper.storagePath + fileName;
					download.title = mediaEntity.title;
					addDownload(download);
				}
			} else if (action.equals("cancel")) {
				// A current download is stopped and the next one started; a queued one is removed
				// from the queue instead.
				String downloadUrl = intent.getStringExtra("Url");
				if (currentDownload != null
						&& currentDownload.url.equals(downloadUrl)) {
					stopDownload(downloadUrl, true);
				} else {
					removeDownload(downloadUrl);
				}
			} else if (action.equals("stop")) {
				// For the current download this stops and advances; a queued one is only marked 3
				// and stays queued.
				String downloadUrl = intent.getStringExtra("Url");
				stopDownload(downloadUrl, true);
			} else if (action.equals("cancelall")) {
				// Only a running current download is stopped, without advancing, so no queued entry
				// starts. Queued entries are marked 3 before the queue and the downloading list are
				// emptied.
				if (currentDownload != null && currentDownload.status == 1) {
					stopDownload(currentDownload.url, false);
					currentDownload = null;
				}
				Iterator iterator = pendingQueue.iterator();
				while (iterator.hasNext()) {
					Download d = (Download) iterator.next();
					d.status = 3;
				}
				clearDownloads();
			} else if (action.equals("start")) {
				String downloadUrl = intent.getStringExtra("Url");
				startDownload(downloadUrl);
			} else if (action.equals("allStop")) {
				List mediaEntities = application.getDownloading();
				Iterator it = mediaEntities.iterator();
				while (it.hasNext()) {
					MediaEntity mediaEntity = (MediaEntity) it.next();
					stopDownload(mediaEntity.url, false);
				}
			}
		}
	}

	/**
	 * Linear search of pendingQueue only, so it never finds currentDownload; the first match wins.
	 */
	public Download findDownload(String url) {
		Iterator iterator = pendingQueue.iterator();
		while (iterator.hasNext()) {
			Download d = (Download) iterator.next();
			if (d.url != null && d.url.equals(url)) {
				return d;
			}
		}
		return null;
	}

	public boolean addDownload(Download d) {
		downloadsByUrl.put(d.url, d);
		AppHelper.logDebug("addDownload:" + d.title
				+ d.url);
		Collection clients = clientHandlers.values();
		Iterator it = clients.iterator();
		while (it.hasNext()) {
			Handler clientHandler = (Handler) it.next();
			Message m = Message.obtain();
			m.arg1 = 3;
			m.obj = downloadsByUrl;
			clientHandler.sendMessage(m);
		}
		// Clients are told before this branch, so a new entry appears in the map even while it
		// waits behind the current download.
		if (currentDownload != null) {
			return pendingQueue.add(d);
		} else {
			currentDownload = d;
			runDownload(d);
			return true;
		}
	}

	public boolean removeDownload(String url) {
		downloadsByUrl.remove(url);
		String downloadingId = "";
		List mediaEntities = application.getDownloading();
		Iterator it = mediaEntities.iterator();
		while (it.hasNext()) {
			MediaEntity mediaEntity = (MediaEntity) it.next();
			if (mediaEntity.url != null
					&& mediaEntity.url.equals(url)) {
				downloadingId = mediaEntity.mediaId;
			}
		}
		application.removeDownloading(downloadingId);
		Collection clients = clientHandlers.values();
		Iterator iterator = clients.iterator();
		while (iterator.hasNext()) {
			Handler clientHandler = (Handler) iterator.next();
			Message m = Message.obtain();
			m.arg1 = 3;
			m.obj = downloadsByUrl;
			clientHandler.sendMessage(m);
		}
		// Only queued entries are marked and removed here; a current download goes through
		// stopDownload in onStart.
		Download d = findDownload(url);
		if (d == null) {
			return false;
		}
		d.status = 3;
		if (pendingQueue.remove(d)) {
			Collection clients2 = clientHandlers.values();
			Iterator it2 = clients2.iterator();
			while (it2.hasNext()) {
				Handler clientHandler = (Handler) it2.next();
				Message m = Message.obtain();
				m.arg1 = 3;
				m.obj = downloadsByUrl;
				clientHandler.sendMessage(m);
			}
			return true;
		}
		return false;
	}

	/**
	 * The current download is stopped without advancing, and the started one becomes current and
	 * leaves the queue. A url that is not queued gets a new Download built from the matching
	 * entity. Returns true even when nothing matches.
	 */
	public boolean startDownload(String url) {
		if (currentDownload != null) {
			stopDownload(currentDownload.url, false);
		}
		// A url equal to the current download's url is not in the queue, so it is rebuilt from the
		// entity list and restarted, with its old file deleted.
		Download d = findDownload(url);
		if (d == null) {
			List mediaEntities = application.getDownloading();
			Iterator it = mediaEntities.iterator();
			while (it.hasNext()) {
				MediaEntity mediaEntity = (MediaEntity) it.next();
				if (url.equals(mediaEntity.url)) {
					Download download = new Download();
					String fileName = FileUtil.getFileName(mediaEntity.url);
					File tempFile = new File(AppHelper.storagePath + fileName);
					if (tempFile.exists()) {
						tempFile.delete();
					}
					download.media = mediaEntity;
					download.url = mediaEntity.url;
					download.filePath = AppHelper.storagePath + fileName;
					download.title = mediaEntity.title;
					currentDownload = download;
					runDownload(download);
					return true;
				}
			}
			return true;
		}
		pendingQueue.remove(d);
		currentDownload = d;
		runDownload(d);
		return true;
	}

	private void runDownload(Download d) {
		// With no SD card mounted, only a toast is shown: the download stays current but no task
		// runs, so nothing advances the queue until another action.
		if (!FileUtil.isSdCardMounted()) {
			AppHelper.showToastResId(this, R.string.error_SDCardInvalid,
					Toast.LENGTH_SHORT);
		} else {
			// One DownloadTask at a time: a running one is cancelled before its replacement
			// starts, and its onCancelled posts arg1 4.
			if (downloadTask != null && downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				downloadTask.cancel(true);
			}
			downloadTask = new DownloadTask(d);
			downloadTask.execute(d.url, d.filePath);
			Collection clients = clientHandlers.values();
			Iterator iterator = clients.iterator();
			while (iterator.hasNext()) {
				Handler clientHandler = (Handler) iterator.next();
				Message m = Message.obtain();
				m.arg1 = 1;
				m.obj = d;
				clientHandler.sendMessage(m);
			}
		}
	}

	public boolean stopDownload(String url, boolean autoNext) {
		if (currentDownload != null && currentDownload.url.equals(url)) {
			currentDownload.status = 3;
			Collection clients = clientHandlers.values();
			Iterator iterator = clients.iterator();
			while (iterator.hasNext()) {
				Handler clientHandler = (Handler) iterator.next();
				Message m = Message.obtain();
				m.arg1 = 8;
				m.obj = currentDownload;
				clientHandler.sendMessage(m);
			}
			// If the task is not running or belongs to another download, this returns false
			// without advancing, even with autoNext, though status is already 3 and clients have
			// been told.
			if (downloadTask != null
					&& downloadTask.getDownload() == currentDownload && 
					downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
					downloadTask.cancel(true);
					AppHelper.logDebug("stopDownload"
							+ currentDownload.title);
				} else {
					return false;
				}
			if (autoNext) {
				AppHelper.logDebug("autoNext"
						+ currentDownload.title);
				startNextDownload();
			}
			return true;
		} else {
			// A queued download stays in pendingQueue. startNextDownload does not check status, so
			// it runs again when it reaches the head.
			Download d = findDownload(url);
			if (d != null) {
				AppHelper.logDebug("stopDownload"
						+ d.title);
				d.status = 3;
				Collection clients = clientHandlers.values();
				Iterator iterator = clients.iterator();
				while (iterator.hasNext()) {
					Handler clientHandler = (Handler) iterator.next();
					Message m = Message.obtain();
					m.arg1 = 8;
					m.obj = d;
					clientHandler.sendMessage(m);
				}
			}
		}
		
		return false;
	}

	public boolean startNextDownload() {
		Collection clients = clientHandlers.values();
		Iterator iterator = clients.iterator();
		while (iterator.hasNext()) {
			Handler clientHandler = (Handler) iterator.next();
			Message m = Message.obtain();
			m.arg1 = 7;
			m.obj = downloadsByUrl;
			clientHandler.sendMessage(m);
		}
		// poll removes the head; on an empty queue currentDownload becomes null, so the next
		// addDownload starts at once.
		currentDownload = (Download) pendingQueue.poll();
		if (currentDownload == null) {
			return false;
		} else {
			runDownload(currentDownload);
			return true;
		}
	}

	public void clearDownloads() {
		// The ids are copied first so that removeDownloading does not change the list while it is
		// being iterated. currentDownload and downloadsByUrl are left as they are.
		List mediaEntities = new ArrayList();
		List entities = application.getDownloading();
		Iterator it = entities.iterator();
		while (it.hasNext()) {
			MediaEntity entity = (MediaEntity) it.next();
			mediaEntities.add(entity.mediaId);
		}
		it = mediaEntities.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			application.removeDownloading(id);
		}
		pendingQueue.clear();
		Collection clients = clientHandlers.values();
		Iterator iterator = clients.iterator();
		while (iterator.hasNext()) {
			Handler clientHandler = (Handler) iterator.next();
			Message m = Message.obtain();
			m.arg1 = 3;
			m.obj = downloadsByUrl;
			clientHandler.sendMessage(m);
		}
	}

	@Override
	public void onDestroy() {
		clearDownloads();
		// Handlers are cleared before the task is cancelled, so the cancel message from
		// onCancelled reaches no client.
		clientHandlers.clear();
		downloadsByUrl.clear();
		if (downloadTask != null) {
			if (downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				downloadTask.cancel(true);
			}
		}
	}

	/**
	 * Downloads one file on a background thread into a ".dwl" file, then moves it to filePath on
	 * success or reports the error, and in both cases starts the next queued download.
	 */
	class DownloadTask extends AsyncTask<String, Integer, ErrorResponse> {
		ErrorResponse result = null;
		Download download = null;
		FileOutputStream outputStream = null;
		ResponseListener listener = new DownloadCallback(this);
		DownloadService service = DownloadService.this;

		@Override
		protected ErrorResponse doInBackground(String... params) {
			return downloadFile(params);
		}

		protected void onPostExecute(ErrorResponse result) {
			onDownloadFinished(result);
		}

		public DownloadTask(Download download) {
			this.download = download;
		}

		public Download getDownload() {
			return download;
		}

		protected ErrorResponse downloadFile(String... params) {
			String url = params[0];
			// data goes to a temporary ".dwl" file that is renamed once the download succeeds
			String filePath = params[1] + ".dwl";
			try {
				outputStream = new FileOutputStream(
						new File(filePath));
				// Status 1 is set only after the temporary file has opened.
				download.status = 1;
				HttpApi api = new HttpApi();
				api.downloadStream(url, listener);
				outputStream.close();
			} catch (IOException ex) {
				result = new ErrorResponse();
				result.message = ex.getMessage();
				ex.printStackTrace();
			}
			// result stays null unless an IOException was caught, and onDownloadFinished treats
			// null as success.
			return result;
		}

		protected void onDownloadFinished(ErrorResponse response) {
			if (response != null) {
				AppHelper.showToast(DownloadService.this, response.message,
						Toast.LENGTH_LONG);
				download.status = 3;
				Collection clients = clientHandlers.values();
				Iterator iterator = clients.iterator();
				while (iterator.hasNext()) {
					Handler clientHandler = (Handler) iterator.next();
					Message m = Message.obtain();
					m.arg1 = 6;
					m.obj = download;
					clientHandler.sendMessage(m);
				}
			} else {
				// The entity moves from the application's downloading list to its downloaded list.
				// Any earlier file at filePath is deleted so the ".dwl" file can be renamed onto
				// it.
				application.removeDownloading(download.media.mediaId);
				application.addDownload(download.media);
				File tempFile = new File(download.filePath);
				if (tempFile.exists()) {
					tempFile.delete();
				}
				File cacheFile = new File(download.filePath + ".dwl");
				cacheFile.renameTo(tempFile);
				AppHelper.logDebug("rename download cache to:"
						+ tempFile.getName());
				download.status = 2;
				Collection clients = clientHandlers.values();
				Iterator it = clients.iterator();
				while (it.hasNext()) {
					Handler clientHandler = (Handler) it.next();
					Message m = Message.obtain();
					m.arg1 = 5;
					m.obj = download;
					clientHandler.sendMessage(m);
				}
			}
			// Runs after both success and failure, so one failed file does not stall the queue.
			startNextDownload();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			listener.cancel();
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Collection clients = clientHandlers.values();
			Iterator it = clients.iterator();
			while (it.hasNext()) {
				Handler clientHandler = (Handler) it.next();
				Message m = Message.obtain();
				m.arg1 = 4;
				m.obj = download;
				clientHandler.sendMessage(m);
			}
		}
	}

}
