package valmefen.storybaby.activity;

import android.view.View;
import android.view.View.OnClickListener;

class SettingClickListener implements OnClickListener {

	SettingClickListener(TabSetting setting) {
		owner = setting;
	}

	final TabSetting owner;

	@Override
	public void onClick(View arg0) {
		// Every click clears the cache, whichever view was tapped.
		owner.clearCache();
	}

}
