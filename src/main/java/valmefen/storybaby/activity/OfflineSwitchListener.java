/*
 * Switches offline mode from a TabSetting switch. The choice is saved with
 * AppHelper.setOfflineEnabled, and PlayerService is sent a start_proxy or stop_proxy action.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import valmefen.storybaby.util.AppHelper;

class OfflineSwitchListener implements OnCheckedChangeListener {


	OfflineSwitchListener(TabSetting setting) {
		owner = setting;
	}

	final TabSetting owner;

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isOn) {
		Intent intent = new Intent(owner, PlayerService.class);
		if (isOn) {
			// Without an SD card, the switch is turned off again, offline mode is saved as
			// disabled and no intent is sent.
			if (!AppHelper.isSdCardAvailable()) {
				AppHelper.showAlert(owner, "当前SD卡不可用，无法启用离线模式");
				owner.offlineCheck.setChecked(false);
				AppHelper.setOfflineEnabled(owner, false);
				return;
			}
			intent.setAction("start_proxy");
			AppHelper.setOfflineEnabled(owner,true);
		} else {
			intent.setAction("stop_proxy");
			AppHelper.setOfflineEnabled(owner,false);
		}
		owner.startService(intent);
	}

}
