/*
 * Closes the sleep dialog when a minute option is clicked and ends up checked.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.RadioButton;

class SleepTimeClickListener implements View.OnClickListener {
    final sleep_time sleepTime;

    SleepTimeClickListener(sleep_time sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public void onClick(View v) {
        RadioButton btn = (RadioButton) v;
        // An unchecked button leaves the dialog open.
        if (btn.isChecked())
            TabPlaying.sleepDialog.dismiss();
    }
}
