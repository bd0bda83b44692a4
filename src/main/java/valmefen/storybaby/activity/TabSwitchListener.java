/*
 * Shows the matching tab of the main tab host when a bottom radio button is checked.
 */
package valmefen.storybaby.activity;

import android.widget.RadioGroup;

import com.valmefen.android.storybaby.R;

class TabSwitchListener implements RadioGroup.OnCheckedChangeListener {
    final MainTabs tabs;

    TabSwitchListener(MainTabs tabs) {
        this.tabs = tabs;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each radio id maps to one tab tag, and these tags must match the ones the tab host
        // registered. An id not listed here leaves the current tab unchanged.
        switch (checkedId) {
            case R.id.radio_main:
                this.tabs.tabHost.setCurrentTabByTag("TabMain");
                break;
            case R.id.radio_category:
                this.tabs.tabHost.setCurrentTabByTag("TabCategory");
                break;
            case R.id.radio_myStory:
                this.tabs.tabHost.setCurrentTabByTag("TabMyStory");
                break;
            case R.id.radio_localBaby:
                this.tabs.tabHost.setCurrentTabByTag("TabLocalBaby");
                break;
            case R.id.radio_setting:
                this.tabs.tabHost.setCurrentTabByTag("TabSetting");
                break;
        }
    }
}
