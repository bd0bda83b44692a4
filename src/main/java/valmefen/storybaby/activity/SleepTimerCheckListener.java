package valmefen.storybaby.activity;

import android.widget.CompoundButton;

import valmefen.storybaby.util.AppHelper;

class SleepTimerCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SleepTimerDialog dialog;
	SleepTimerCheckListener(SleepTimerDialog dialog){
		this.dialog = dialog;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts. Unchecks made by uncheckOthers fall through.
		if(isChecked){
			Integer minutes = (Integer)buttonView.getTag();
			dialog.uncheckOthers(minutes);
			// sleepMinutes is static, so this updates the value for all dialogs and is then
			// persisted.
			dialog.sleepMinutes = minutes;
			AppHelper.setSaveNumber(StoryApplication.getInstance(), dialog.sleepMinutes);
			dialog.applySleep();
		}
	}
}
