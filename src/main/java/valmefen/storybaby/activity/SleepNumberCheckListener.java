/*
 * Turns on the story-count sleep timer when one of its radio buttons is checked. It also turns off
 * the minute-based timer, so only one sleep mode is stored and active.
 */
package valmefen.storybaby.activity;

import android.widget.CompoundButton;

import valmefen.storybaby.util.AppHelper;

class SleepNumberCheckListener implements CompoundButton.OnCheckedChangeListener {
    final sleep_number sleepNumber;

    SleepNumberCheckListener(sleep_number sleepNumber) {
        this.sleepNumber = sleepNumber;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean flag) {
        // Unchecking is ignored; only the button that becomes checked does anything.
        if (flag) {
            sleep_number.setSleepActive(true);
            sleep_time.setSleepActive(false);

            // Each button's tag holds its story count as an Integer, which is used both to uncheck
            // the other buttons and as the stored count.
            Integer sid = (Integer) btn.getTag();
            sleepNumber.uncheckOthers(sid);
            sleep_number.sleepCount = sid;
            AppHelper.setSleepNumber(StoryApplication.getInstance(),
                    sleep_number.sleepCount);
            // The stored minutes are set to 0 so that a saved minute value cannot outlive the
            // switch to count mode.
            AppHelper.setSleepMinute(StoryApplication.getInstance(), 0);

            AppHelper.logDebug("Check Minute:" + sleep_number.sleepCount);
            sleepNumber.applySleepTimer();
        }
        return;
    }
}
