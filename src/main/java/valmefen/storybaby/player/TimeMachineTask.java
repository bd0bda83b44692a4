/*
 * Background ticker that sleeps delayMillis and publishes progress until setFinished(true);
 * onProgressUpdate() counts ticks on the UI thread and passes the count to the listener, so with
 * 1000 it receives 1, 2, 3 about a second apart.
 */
package valmefen.storybaby.player;

import android.os.AsyncTask;

import valmefen.storybaby.util.AppHelper;

public class TimeMachineTask extends AsyncTask<Void, Void, Void> {
	private ProgressListener listener = null;
	private int progress = 0;
	private int delayMillis = 1000;

	/**
	 * Guarded by the task's monitor, since the background loop reads it while another thread sets
	 * it.
	 */
	private Boolean finished = false;

	public TimeMachineTask(int progressInterval, ProgressListener listener) {
		super();
		this.delayMillis = progressInterval;
		this.listener = listener;
	}

	public boolean getFinished() {
		synchronized (this) {
			return this.finished;
		}
	}

	public void setFinished(Boolean value) {
		synchronized (this) {
			this.finished = value;
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		System.out.println("time machine<" + this + "> is begin. ");

		// An interrupt is only logged; the loop ends solely through setFinished(true).
		while (!this.getFinished()) {
			try {
				Thread.sleep(this.delayMillis);
				publishProgress((Void[]) null);
			} catch (InterruptedException e) {
				AppHelper.logException(e);
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// count ticks and notify the listener
		progress++;
		if (this.listener != null) {
			this.listener.onProgress(progress);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		System.out.println("time machine<" + this + "> is done. ");
	}
}
