/*
 * Shows the page given by the url intent extra in a WebView with JavaScript on, and sets the
 * screen title from the title extra. It reports page start and end to analytics as the activity
 * resumes and pauses. Pages with SSL errors are cancelled rather than shown, and the back key
 * closes the activity instead of stepping back through web history.
 */
package com.unionpay.client.mpos.widget;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;

public class WebActivity extends MPOSActivity {
	private final String tag = "WebActivity";
	private String url;
	private String title;

	private WebView webView;
	private View progressBar;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");

		webView = (WebView) findViewById(R.id.webview);
		progressBar = findViewById(R.id.progressbarLayout);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public final void onReceivedSslError(final WebView view,
			                             final SslErrorHandler handler, 
			                             final SslError error) {
				// 证书校验失败时不继续加载
				handler.cancel();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		Log.i(tag, url);
		webView.loadUrl(url);
		// The progress layout is hidden right after loading starts, not when the page finishes.
		progressBar.setVisibility(View.GONE);
		Logger.debug(tag, "mTitle:" + title);
		updateTitle(title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity at once, yet the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
    // The analytics page name comes from the url, so the start and end events for one page carry
    // the same name.
    AnalyticsHelper.endPage(context, AnalyticsHelper.getPageNameForUrl(url));
		super.onPause();
	}

	@Override
	protected void onResume() {
    AnalyticsHelper.startPage(context, AnalyticsHelper.getPageNameForUrl(url));
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
