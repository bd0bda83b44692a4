/*
 * On dialog cancel, first calls the caller's listener and then cancels the AsyncTask with
 * interruption, both only while the task is RUNNING; otherwise the caller's listener is not called
 * either.
 */
package valmefen.storybaby.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

class ChainedCancelListener implements DialogInterface.OnCancelListener {
	
	private final AsyncTask task;
	private final DialogInterface.OnCancelListener userListener;
	
	ChainedCancelListener(AsyncTask task, DialogInterface.OnCancelListener listener) {
		this.task = task;
		this.userListener = listener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			if (userListener != null) {
				userListener.onCancel(dialog);	
			}
			task.cancel(true);
			AppHelper.logDebug("asyncTask cancel");
		}
	}

}
