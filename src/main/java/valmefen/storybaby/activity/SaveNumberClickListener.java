/*
 * Cancels the save-number dialog on a click if the tapped radio button is checked at that moment.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.RadioButton;

/**
 * Re-selecting the button that is already checked fires no check change. This listener is what
 * closes the dialog in that case.
 */
class SaveNumberClickListener implements View.OnClickListener {
	final SaveNumberDialog dialog;

	SaveNumberClickListener(SaveNumberDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The cast requires this listener to be set only on RadioButtons.
		if (((RadioButton) v).isChecked()) {
			dialog.cancel();
		}

	}
}
