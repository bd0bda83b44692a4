/*
 * Closes the sleep dialog when a count option is clicked and ends up checked.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.RadioButton;

class SleepNumberClickListener implements View.OnClickListener {
    final sleep_number sleepNumber;

    SleepNumberClickListener(sleep_number sleepNumber) {
        this.sleepNumber = sleepNumber;
    }

    @Override
    public void onClick(View v) {
        RadioButton btn = (RadioButton) v;
        // A click that leaves the button unchecked keeps the dialog open.
        if (btn.isChecked())
            TabPlaying.sleepDialog.dismiss();
    }
}
