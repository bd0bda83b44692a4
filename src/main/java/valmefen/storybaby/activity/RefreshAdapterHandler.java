/*
 * Redraws TabMain's media list when a message arrives with arg1 101; other values, and messages
 * that arrive before the adapter exists, are ignored.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;

class RefreshAdapterHandler extends Handler {
	final TabMain owner;
	
	RefreshAdapterHandler(TabMain tabMain) {
		this.owner = tabMain;
	}

	@Override
	public void handleMessage(Message message) {
		if ((message.arg1 == 101) && (this.owner.mediaAdapter != null)) {
			this.owner.mediaAdapter.notifyDataSetChanged();
		}
	}
}
