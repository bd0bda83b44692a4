/*
 * Checks for an app update. runRequest posts the request on the background thread, and a
 * VersionCheckResponseListener fills a ResultHolder. showResult then runs on the UI thread and
 * compares the server's Version with the installed version code, showing an update dialog when
 * they differ. With the silent flag set, error toasts, the up-to-date toast and the loading
 * dismissal are skipped.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.util.HashMap;

import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.StringUtil;

public class VersionCheckTask extends AsyncTask<Object, Void, ResultHolder> {
	Activity activity;
	/**
	 * The silent flag suppresses only toasts and the loading dismissal; an update dialog still
	 * appears when the versions differ.
	 */
	private Boolean silent = false;

	@Override
	protected ResultHolder doInBackground(Object... params) {
		return runRequest(params);
	}

	@Override
	protected void onPostExecute(ResultHolder result) {
		showResult(result);
	}

	protected ResultHolder runRequest(Object... params) {
		// params must hold at least three values in this order: the StoryRequest, the Activity and
		// a Boolean silent flag; other types throw ClassCastException.
		StoryRequest request = (StoryRequest) params[0];
		activity = (Activity) params[1];
		silent = (Boolean) params[2];
		final ResultHolder result = new ResultHolder();

		HttpApi api = new HttpApi(StoryApplication.getInstance()
				.getHttpServerHost());
		// The listener writes into result, which is returned and then passed to onPostExecute.
		api.postRequest(request, new VersionCheckResponseListener(this, result));

		return result;
	}

	protected void showResult(final ResultHolder result) {
		// A non-null item means the request failed, and its message is toasted unless silent.
		if (result.item != null) {
			if (!silent)
				AppHelper.showToast(activity, result.item.message,
						Toast.LENGTH_LONG);
		} else {
			String response = result.message;
			try {
				int curVersion = 0;
				org.json.simple.JSONObject versionInfo = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(response);
				curVersion = StoryApplication.getInstance().getVersionCode();
				// Any difference counts as new, so a server Version lower than the installed code
				// also prompts an update.
				boolean newVersion = Integer.parseInt(versionInfo.get("Version")
						.toString()) != curVersion;
				if (newVersion) {
					boolean forceUpdate = false;
					// Necessary is optional; when it is absent, the update is not forced and the
					// dialog gets an ignore button.
					if (versionInfo.get("Necessary") != null) {
						forceUpdate = Boolean.parseBoolean(versionInfo.get(
								"Necessary").toString());
					}
					// ReturnObj is cast to HashMap to read Name and UpdateLog, which works because
					// a json-simple JSONObject extends HashMap.
					AlertDialog.Builder adb = new AlertDialog.Builder(activity)
							.setTitle(
									activity.getString(R.string.Setting_version_foundnew))
							.setOnCancelListener(
									new DialogCancelListener(this, forceUpdate))
							.setMessage(
									StringUtil
											.format(activity
													.getString(R.string.Setting_version_updatelog),
													((HashMap<?, ?>) versionInfo
															.get("ReturnObj"))
															.get("Name"),
													((HashMap<?, ?>) versionInfo
															.get("ReturnObj"))
															.get("UpdateLog")))
							.setPositiveButton(
									activity.getString(R.string.btn_updatenow),
									new DownloadConfirmListener(this, versionInfo,
											forceUpdate));
					// A forced update offers no ignore choice, and the cancel and download
					// listeners also receive forceUpdate.
					if (!forceUpdate) {
						adb.setNeutralButton(
								activity.getString(R.string.btn_ignore),
								new IgnoreUpdateListener(this, versionInfo));
					}
					adb.create().show();
				} else if (!silent)
					Toast.makeText(activity, R.string.Setting_version_updated,
							Toast.LENGTH_LONG).show();
			} catch (org.json.simple.parser.ParseException e) {
				AppHelper.logException(e);
				if (!silent)
					Toast.makeText(activity, R.string.error_ActionErr,
							Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				AppHelper.logException(e);
				if (!silent)
					Toast.makeText(activity, R.string.error_ActionErr,
							Toast.LENGTH_LONG).show();
			}
		}
		if (!silent)
			AppHelper.dismissLoading();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		AppHelper.logDebug("AsyncTaskRequest Canceled");
	}
}
