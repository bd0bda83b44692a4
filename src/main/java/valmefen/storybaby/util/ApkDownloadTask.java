/*
 * Downloads an APK from a URL on a background thread, writes it to a fixed file under
 * AppHelper.storagePath, and on the main thread either opens it with an ACTION_VIEW intent or
 * shows an error toast. The result travels in a ResultHolder: a set item means failure with a
 * message, and otherwise payload holds the saved path. Both completion and cancellation clear
 * AppHelper.updating, which startApkUpdate checks before it starts another download.
 */
package valmefen.storybaby.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;

class ApkDownloadTask extends AsyncTask<StoryRequest, Object, ResultHolder> {
	
	private final String url;
	private final Activity activity;
	private final boolean finishOnFail;
	
	ApkDownloadTask(String url, Activity activity, boolean finishOnFail) {
		this.url = url;
		this.activity = activity;
		this.finishOnFail = finishOnFail;
	}
	
	@Override
	protected ResultHolder doInBackground(StoryRequest... params) {
		return downloadApk(params);
	}

	/**
	 * Any IOException while writing is logged and becomes an update-failed error instead of
	 * propagating to the caller.
	 */
	protected ResultHolder downloadApk(StoryRequest[] params) {
		ResultHolder result = new ResultHolder();
		byte[] content = HttpUtils.downloadBytes(url);
		// An empty body is treated the same as a failed download, and the error code is the string
		// resource id itself.
		if (content == null || content.length == 0) {
			result.item = new ErrorResponse();
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = activity.getString(R.string.error_NetWorkErr);
		} else {
			try {
				String localPath = AppHelper.storagePath + "BabyStory2.apk";
				File file = new File(localPath);
				// An old file is deleted here, and the FileOutputStream below creates it again, so
				// no bytes from an earlier download remain.
				if (file.exists()) {
					file.delete();
				} else {
					file.createNewFile();
				}
				FileOutputStream outputStream = new FileOutputStream(file);
				outputStream.write(content);
				outputStream.close();
				result.payload = localPath;
			} catch (IOException e) {
				AppHelper.logException(e);
				result.item = new ErrorResponse();
				result.item.code = R.string.Setting_version_update_fail;
				result.item.message = activity.getString(R.string.Setting_version_update_fail);
			}
		}
		return result;
    }

    @Override
    protected void onPostExecute(ResultHolder result) {
        onDownloadResult(result);
    }
    
    protected void onDownloadResult(ResultHolder result) {
    	AppHelper.updating = false;
    	// Checks run in order: an error item first, then a missing path, and only then does
    	// success open the saved file.
    	if (result.item != null) {
    		AppHelper.showToast(activity, result.item.message, Toast.LENGTH_LONG);
            if (finishOnFail) {
                AppHelper.exitApp(activity);
            }
    	} else if (result.payload == null) {
    		AppHelper.showToastResId(activity, R.string.Setting_version_update_fail, Toast.LENGTH_LONG);
            if (finishOnFail) {
                AppHelper.exitApp(activity);
            }
		} else {
			File file = new File((String) result.payload);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The MIME type is looked up from the extension of the saved path.
			intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
			activity.startActivity(intent);
		}
    	// Not reached when exitApp ran in a failure branch above, since that ends the process.
    	AppHelper.dismissLoading();
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	AppHelper.updating = false;
    	AppHelper.logDebug("AsyncTaskRequest Canceled");
    }
    
}
