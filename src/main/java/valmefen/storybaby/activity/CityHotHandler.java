/*
 * Refreshes TabCityHot's story list when a message with arg1 of 101 arrives. The list view's
 * adapter is a HeaderViewListAdapter, so the StoryListAdapter inside it is unwrapped and notified.
 * A list with no adapter yet, or any other arg1, is ignored.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.HeaderViewListAdapter;

class CityHotHandler extends Handler {
    final TabCityHot owner;

    CityHotHandler(TabCityHot owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.arg1) {
            case 101:
                HeaderViewListAdapter outerAdapter = (HeaderViewListAdapter) owner.listView.getAdapter();
                if (outerAdapter != null) {
                    TabCityHot.StoryListAdapter adapter = (TabCityHot.StoryListAdapter) outerAdapter.getWrappedAdapter();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
