/*
 * Saves the add-play mode setting through AppHelper whenever a different radio button in
 * TabSetting's group is checked.
 */
package valmefen.storybaby.activity;

import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

class AddPlayModeListener implements OnCheckedChangeListener {


	AddPlayModeListener(TabSetting setting) {
		owner = setting;
	}

	/**
	 * Used only as the Context passed to AppHelper.
	 */
	final TabSetting owner;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// rdoCurrent saves add-play mode on, and every other checked id saves it off.
		if (checkedId == R.id.rdoCurrent) {
			AppHelper.setAddPlayMode(owner,true);
		} else {
			AppHelper.setAddPlayMode(owner,false);
		}
	}
}
