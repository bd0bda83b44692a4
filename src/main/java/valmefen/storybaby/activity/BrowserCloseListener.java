/*
 * Closes the owning browser activity when the dialog button it is attached to is clicked.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;

class BrowserCloseListener implements DialogInterface.OnClickListener {
    final WebBrower browser;

    BrowserCloseListener(WebBrower browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.browser.finish();
    }
}
