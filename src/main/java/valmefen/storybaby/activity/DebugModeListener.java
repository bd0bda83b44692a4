/*
 * Switches debug mode on or off through the owner's application whenever TabSetting's debug switch
 * changes.
 */
package valmefen.storybaby.activity;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import valmefen.storybaby.util.AppHelper;

class DebugModeListener implements OnCheckedChangeListener {

	DebugModeListener(TabSetting setting) {
		owner = setting;
	}

	/**
	 * Read only for its application field.
	 */
	final TabSetting owner;

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isOn) {
		// The switch sets debug mode in both AppHelper's static flag and the application.
		AppHelper.debugEnabled = isOn;
		owner.application.setDebug(isOn);

		
	}

}
