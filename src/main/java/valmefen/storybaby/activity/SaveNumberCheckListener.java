/*
 * Acts when a save-number radio button becomes checked. Its Integer tag becomes the selected
 * count, the other buttons are unchecked, the value is saved through AppHelper and the dialog
 * closes.
 */
package valmefen.storybaby.activity;

import android.widget.CompoundButton;

import valmefen.storybaby.util.AppHelper;

class SaveNumberCheckListener implements CompoundButton.OnCheckedChangeListener {
	final SaveNumberDialog dialog;
	SaveNumberCheckListener(SaveNumberDialog dialog){
		this.dialog = dialog;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts. Unchecks made by uncheckOthers fall through.
		if(isChecked){
			// The tag is the Integer key set by SaveNumberDialog.bindButtons.
			Integer number = (Integer)buttonView.getTag();
			dialog.uncheckOthers(number);
			// saveNumber is static, so this updates the value for all dialogs and is then
			// persisted.
			dialog.saveNumber = number;
			AppHelper.setSaveNumber(StoryApplication.getInstance(), dialog.saveNumber);
			dialog.applySaveNumber();
		}
	}
}
