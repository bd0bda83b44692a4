/*
 * Copies the date picked in a date dialog into the settings screen's fields and then redraws the
 * date text.
 */
package valmefen.storybaby.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final tabBabySetting setting;

    DateSetListener(tabBabySetting setting) {
        this.setting = setting;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        setting.year = year;
        // Android's date picker gives months from 0 to 11, so March arrives as 2 and is stored
        // that way.
        setting.month = month;
        setting.day = day;
        setting.refreshDateText();
    }
}
