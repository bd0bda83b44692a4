/*
 * Keeps every link click inside the same WebView and shows the shared loading indicator while the
 * page loads. The indicator is dismissed later, when the chrome client sees progress reach 100.
 */
package valmefen.storybaby.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

class BrowserViewClient extends WebViewClient {
    final WebBrower browser;

    BrowserViewClient(WebBrower browser) {
        this.browser = browser;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The encoding is set before the load starts so that the new page is decoded as gb2312.
        view.getSettings().setDefaultTextEncodingName("gb2312");
        view.loadUrl(url);
        AppHelper.showLoading(this.browser, R.string.alert_wait, false);
        // Returning true means the WebView does not handle the URL itself, so only the loadUrl
        // call above opens it.
        return true;
    }
}
