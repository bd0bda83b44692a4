/*
 * On a message with arg1 equal to 101, redraws each of the tab's four adapters that exists,
 * skipping those still null. Messages with any other arg1 are ignored.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;

class TabMyStoryRefreshHandler extends Handler {
	final TabMyStory tab;

	TabMyStoryRefreshHandler(TabMyStory tabMyStory) {
		this.tab = tabMyStory;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (msg.arg1 == 101) {
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			if (tab.downloadAdapter != null) {
				tab.downloadAdapter.notifyDataSetChanged();
			}
			if (tab.recentAdapter != null) {
				tab.recentAdapter.notifyDataSetChanged();
			}
			if (tab.favoriteAdapter != null) {
				tab.favoriteAdapter.notifyDataSetChanged();
			}
		}
	}
}
