/*
 * Refreshes the recent-items list when it receives a message whose arg1 is 101.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;

class LatelyRefreshHandler extends Handler {
    final PageBabyLately lately;

    LatelyRefreshHandler(PageBabyLately lately) {
        this.lately = lately;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other arg1 are ignored.
        switch (msg.arg1) {
            case 101:
                PageBabyLately.StoryListAdapter adapter = (PageBabyLately.StoryListAdapter) this.lately.listView.getAdapter();
                // The adapter may not be attached yet, in which case nothing is refreshed.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
        }
    }
}
