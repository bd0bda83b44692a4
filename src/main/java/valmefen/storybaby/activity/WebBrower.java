/*
 * Activity that opens the URL passed in the "Url" intent extra inside a WebView with JavaScript
 * and file access off, built-in zoom on, and custom view and chrome clients. The on-screen back
 * button and the hardware back key both finish it.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

public class WebBrower extends Activity implements View.OnClickListener {
	private Button backButton = null;
	private WebView webView = null;
	private String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.news_detail);
		this.readUrl();
		this.initViews();
	}

	private void readUrl() {
		Intent intent = this.getIntent();
		url = intent.getStringExtra("Url");
		// Without a URL an alert is shown whose OK button uses BrowserCloseListener; onCreate
		// still goes on to build the views.
		if (url == null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.alert_title));
			dialog.setMessage(getString(R.string.alert_ParameterErr));
			dialog.setNeutralButton(getString(R.string.btn_ok),
					new BrowserCloseListener(this));
			dialog.create().show();
		}
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView);
		this.configureWebView(webView);

		// Scroll bars overlay the content at the view's edge instead of taking layout space.
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl(this.url);
	}

	private void configureWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(false);
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(true);
		settings.setSupportMultipleWindows(true);
		webView.setWebViewClient(new BrowserViewClient(this));
		webView.setWebChromeClient(new BrowserChromeClient(this));
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btnBack:
			this.closePage();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity yet still passes the event on to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AppHelper.logDebug("WebBrower.onKeyDown.KEYCODE_BACK");
			this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void closePage() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Closes any loading indicator still shown when the page goes away.
		AppHelper.dismissLoading();
		super.onDestroy();
	}
}
