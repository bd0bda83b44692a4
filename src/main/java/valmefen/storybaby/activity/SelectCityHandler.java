/*
 * Handles a message for SelectCity by logging its object and then destroying and clearing the
 * location manager, so a later message finds nothing to destroy.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class SelectCityHandler extends Handler {
	final SelectCity selectCity;

	SelectCityHandler(SelectCity city) {
		selectCity = city;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.e("xt-debug", msg.obj.toString());
		if (selectCity.locationManager != null) {
			selectCity.locationManager.destory();
		}
		selectCity.locationManager = null;

	}
}
