/*
 * Redraws the tab's media list when a message arrives whose arg1 is 101; every other message is
 * ignored.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.HeaderViewListAdapter;

class CategoryHandler extends Handler {
	final TabCategory category;

	CategoryHandler(TabCategory tabCategory) {
		category = tabCategory;
	}

	@Override
	public void handleMessage(Message msg) {
		// refresh the media list
		if (msg.arg1 == 101) {
			// The list carries header views, so its adapter is a HeaderViewListAdapter; the
			// MediaAdapter must be unwrapped before notifying it, and a null adapter is skipped.
			HeaderViewListAdapter wa = (HeaderViewListAdapter) category.mediaListView
					.getAdapter();
			if (wa != null) {
				TabCategory.MediaAdapter da = (TabCategory.MediaAdapter) wa.getWrappedAdapter();
				da.notifyDataSetChanged();
			}
		}
	}
}
