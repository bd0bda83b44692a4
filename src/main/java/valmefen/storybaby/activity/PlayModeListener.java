package valmefen.storybaby.activity;

import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

class PlayModeListener implements OnCheckedChangeListener {


	PlayModeListener(TabSetting setting) {
		owner = setting;
	}

	final TabSetting owner;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than rdoRandom means sequential play. The preference is always
		// saved. The live playlist changes only when the player and playlist exist.
		if (checkedId == R.id.rdoRandom) {
			AppHelper.setRandomPlayMode(owner,true);
			if (owner.application.getPlayerProxy() != null
					&& owner.application.getPlayerProxy().getPlayList() != null) {
				owner.application.getPlayerProxy().getPlayList().setShuffle(true);
			}
		} else {
			AppHelper.setRandomPlayMode(owner,false);
			if (owner.application.getPlayerProxy() != null
					&& owner.application.getPlayerProxy().getPlayList() != null) {
				owner.application.getPlayerProxy().getPlayList().setShuffle(false);
			}
		}

	}

}
