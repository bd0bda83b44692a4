/*
 * Handler that, on any message, logs the message's object and releases TabMain's location manager
 * through destory. It then clears the reference so the owner no longer holds the manager.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LocationStopHandler extends Handler {
    final TabMain owner;

    LocationStopHandler(TabMain tabMain) {
        this.owner = tabMain;
    }

    @Override
    public void handleMessage(Message message) {
        // message.obj must be non-null, or toString throws before the manager is released.
        Log.e("xt-debug", message.obj.toString());
        if (this.owner.locationManager != null) {
            this.owner.locationManager.destory();
        }
        // Cleared even when already null, so a repeated message does nothing.
        this.owner.locationManager = null;
    }
}
