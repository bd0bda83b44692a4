/*
 * Refreshes the playing list and the current item when a message arrives. A message with arg1
 * other than 101 is ignored, as is one that finds the static list with no adapter.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;

class PlayingHandler extends Handler {

        PlayingHandler(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 != 101)
                return;
            TabPlaying.PlayingAdapter adapter = (TabPlaying.PlayingAdapter) TabPlaying.listView.getAdapter();
            if (adapter == null)
                return;
            adapter.notifyDataSetChanged();
            owner.refreshCurrent();
        }
    }
