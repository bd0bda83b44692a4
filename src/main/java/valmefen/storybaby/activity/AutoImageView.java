package valmefen.storybaby.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.HttpUtils;

public class AutoImageView extends ImageView {

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	private String imageUrl;
	private ActionListener listener;

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public ActionListener getListener() {
		return listener;
	}

	private ImageDownloadTask downloadTask = null;

	/**
	 * Static, so it is shared by every instance. Only its keys are used and values stay null, so
	 * it acts as a set of file paths already checked or downloaded in this process.
	 */
	public static Map imageCache = new HashMap();

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Synchronized on this view; a running earlier task is cancelled so only the latest url's task
	 * goes on.
	 */
	public synchronized void loadImage() {
		if (downloadTask != null
				&& downloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			downloadTask.cancel(true);
		}
		downloadTask = new ImageDownloadTask();
		if (imageUrl != null && imageUrl.toLowerCase().startsWith("http://")) {
			if (!FileUtil.exists(AppHelper.picturePath)) {
				File f = new File(AppHelper.picturePath);
				if (!f.exists()) {
					f.mkdirs();
				}
			}
			String filePath = AppHelper.picturePath
					+ FileUtil.getFileName(imageUrl);
			if (FileUtil.exists(filePath)) {
				showImage(filePath);
				// A reserved key means a task has already handled this path, so after showing the
				// file there is nothing left to check.
				synchronized (imageCache) {
					if (imageCache.containsKey(filePath)) {
						return;
					}
				}
			}
			downloadTask = new ImageDownloadTask();
			downloadTask.execute(imageUrl, filePath);
		}
	}

	public void showImage(String filePath) {
		Drawable drawable = BitmapDrawable.createFromPath(filePath);
		this.setImageDrawable(drawable);
	}

	private void reserveCacheEntry(String filePath) {
		synchronized (imageCache) {
			if (!imageCache.containsKey(filePath)) {
				imageCache.put(filePath, null);
			}
		}
	}

	class ImageDownloadTask extends AsyncTask<String, Integer, String[]> {

		@Override
		protected String[] doInBackground(String... arg0) {
			return downloadImage(arg0);
		}

		protected void onPostExecute(String[] result) {
			handleResult(result);
		}

		protected String[] downloadImage(String... params) {
			String[] ret = null;
			String url = params[0];
			String filePath = params[1];
			// Reserving first makes later loadImage calls for this path stop after showing the
			// file. This runs on the background thread, which is why reserveCacheEntry locks the
			// map.
			reserveCacheEntry(filePath);
			if (FileUtil.exists(filePath)) {
				// skip the download when the remote size is unknown or matches the cached file
				long contentLength = HttpUtils.getContentLength(url);
				// Example: a cached 2048 byte file with remote length 2048 returns null, and
				// handleResult then does nothing; a remote length of 3000 downloads again.
				if (contentLength < 0
						|| contentLength == new File(filePath).length()) {
					return ret;
				}
			}
			AppHelper.logDebug("AutoImageView begin download image:" + url);
			if (HttpUtils.downloadFile(url, filePath)) {
				ret = new String[2];
				ret[0] = url;
				ret[1] = filePath;
			}
			return ret;
		}

		protected void handleResult(String[] result) {
			if (result != null) {
				String url = result[0];
				String filePath = result[1];
				AppHelper.logDebug("AutoImageView finish download image:" + url
						+ ", save as " + filePath);
				boolean isSameUrl = false;
				// The view may have been given another url during the download; the file is then
				// not shown, but the listener still hears of it with isSameUrl false.
				if (url.equals(getImageUrl())) {
					showImage(filePath);
					isSameUrl = true;
				}
				if (listener != null) {
					listener.onResult(url, filePath, isSameUrl);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskLogin Canceled");
		}
	}
}
