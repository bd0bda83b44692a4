package valmefen.storybaby.activity;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class SearchResultClickListener implements OnItemClickListener {
	SearchResultClickListener(TabSearch tab) {
		host = tab;
	}

	/**
	 * The tab that owns both the play task and the player; every step below reads or replaces its
	 * state.
	 */
	final TabSearch host;

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position,
			long itemID) {

		
		// get media-url.
		MediaEntity media = (MediaEntity) listView.getItemAtPosition(position);
		if (media.url == null || media.url.length() == 0
				|| !media.url.toLowerCase().startsWith("http://")) {
			AppHelper.showToastResId(host,
					R.string.error_play_fail, Toast.LENGTH_LONG);
			return;
		}

		// URLs with this prefix play directly. Any other URL is first resolved to a real URL by a
		// background task.
		if (media.url.toLowerCase().startsWith("http://media.example")) {
			host.playEntity(media);
			return;
		}

		// get the real-url and play it.
		if (host.playTask != null
				&& host.playTask.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			// A lookup still running from an earlier click is cancelled, so only the latest
			// click's result plays.
			host.playTask.cancel(true);
		}
		// A new task is made every time because an AsyncTask can run only once.
		host.playTask = host.new SearchUrlTask();
		// The loading indicator is shown with this task before execute starts it.
		AppHelper.showLoadingTask(host,
				R.string.alert_wait,
				host.playTask);

		StoryRequest request = new StoryRequest();

		request.action = "GetRealUrl";
		// The whole entity is the lookup's one argument.
		request.addArg(media);

		host.playTask.execute(request);
	}

}
