/*
 * Turns on the minute-based sleep timer when one of its radio buttons is checked. It also turns
 * off the count-based timer and stores 0 as the count.
 */
package valmefen.storybaby.activity;

import android.widget.CompoundButton;

import valmefen.storybaby.util.AppHelper;

class SleepTimeCheckListener implements CompoundButton.OnCheckedChangeListener {
    final sleep_time sleepTime;

    SleepTimeCheckListener(sleep_time sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean flag) {
        // Only a button becoming checked does anything; unchecks are ignored.
        if (flag) {
            sleep_time.setSleepActive(true);
            sleep_number.setSleepActive(false);

            // The button's tag holds its minute value as an Integer, used both to uncheck the
            // others and as the stored minutes.
            Integer sid = (Integer) btn.getTag();
            sleepTime.uncheckOthers(sid);
            sleep_time.sleepMinutes = sid;
            AppHelper.setSleepMinute(StoryApplication.getInstance(),
                    sleep_time.sleepMinutes);
            // The count is set to 0 so that only the minute mode stays stored.
            AppHelper.setSleepNumber(StoryApplication.getInstance(), 0);

            AppHelper.logDebug("Check Minute:" + sleep_time.sleepMinutes);
            sleepTime.applySleepTimer();
        }
        return;
    }
}
