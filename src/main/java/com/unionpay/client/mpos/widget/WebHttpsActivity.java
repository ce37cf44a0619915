/*
 * Loads the url intent extra in a WebView with JavaScript enabled and watches its certificate
 * through a CertificateChecker. The checker starts after loadUrl in onCreate, starts again in
 * onResume and stops in onStop. When the checker reports a bad certificate, the listener shows a
 * toast, stops checking and destroys the WebView. SSL errors raised by the WebView cancel the
 * load, and back steps through web history before leaving the activity.
 */
package com.unionpay.client.mpos.widget;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.utils.CertificateChecker;

public class WebHttpsActivity extends MPOSActivity {
	WebView webView;
	private String url;
	private String title;
	private View progressBar;
	CertificateChecker certificateChecker;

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
				// Cancelling refuses the page on any SSL error instead of proceeding.
				handler.cancel();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		certificateChecker = new CertificateChecker(webView,
		        new CertificateChecker.CertificateErrorListener() {
			        @Override
			        public final void onCheckWebViewCertificateError(final SslCertificate error) {
				        Toast.makeText(WebHttpsActivity.this, "请求地址证书非法",
				                Toast.LENGTH_SHORT).show();
				        // Only the WebView is torn down; the activity itself stays open.
				        certificateChecker.stopChecking();
				        webView.destroy();
			        }
		        });
		Log.i("WebActivity", url);
		webView.loadUrl(url);
		certificateChecker.startChecking();
		progressBar.setVisibility(View.GONE);
		updateTitle(title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back returns to the previous page and consumes the key while the WebView has history;
		// with no history it falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
    AnalyticsHelper.endPage(context, AnalyticsHelper.getPageNameForUrl(url));
		super.onPause();
	}

	@Override
	protected void onResume() {
    AnalyticsHelper.startPage(context, AnalyticsHelper.getPageNameForUrl(url));
		// Checking restarts on every return to the foreground, pairing with the stop in onStop.
		certificateChecker.startChecking();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		certificateChecker.stopChecking();
	}
}
