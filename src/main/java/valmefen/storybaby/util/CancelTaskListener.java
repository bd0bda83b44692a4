/*
 * Dialog cancel listener that cancels its AsyncTask with interruption, but only while the task is
 * running; a null or finished task is ignored.
 */
package valmefen.storybaby.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

class CancelTaskListener implements DialogInterface.OnCancelListener {
	
	private final AsyncTask task;
	
	CancelTaskListener(AsyncTask task) {
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			task.cancel(true);
			AppHelper.logDebug("asyncTask cancel");
		}
	}

}
