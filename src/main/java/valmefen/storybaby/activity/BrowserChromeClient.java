/*
 * Hides the app's shared loading indicator once the WebView reports that a page has finished
 * loading. It pairs with the link handler, which shows the indicator each time it starts a load.
 */
package valmefen.storybaby.activity;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import valmefen.storybaby.util.AppHelper;

class BrowserChromeClient extends WebChromeClient {
    final WebBrower browser;

    BrowserChromeClient(WebBrower browser) {
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Only a report of 100 or more dismisses the indicator; partial progress such as 40 leaves
        // it showing.
        if (progress >= 100)
            AppHelper.dismissLoading();
    }
}
