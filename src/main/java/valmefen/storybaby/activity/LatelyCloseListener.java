/*
 * Finishes the recent-items activity when the attached dialog button is clicked.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;

class LatelyCloseListener implements DialogInterface.OnClickListener {
    final PageBabyLately lately;

    LatelyCloseListener(PageBabyLately lately) {
        this.lately = lately;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.lately.finish();
    }
}
