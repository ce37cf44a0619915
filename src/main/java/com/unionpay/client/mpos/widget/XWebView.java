/*
 * WebView subclass that, when created with attributes, enables JavaScript and file access,
 * disables zoom and the wide viewport, and opens every followed link inside itself.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWebView extends WebView {
  /**
   * This constructor applies none of that setup; only the two AttributeSet constructors call
   * configureWebView.
   */
  public XWebView(Context context) {
    super(context);
  }

  public XWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configureWebView(this);
  }

  public XWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    configureWebView(this);
  }

  private void configureWebView(WebView webView) {
    webView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    WebSettings settings = webView.getSettings();
    settings.setAllowFileAccess(true);
    settings.setJavaScriptEnabled(true);
    // 适应屏幕
    settings.setLoadWithOverviewMode(true);
    settings.setBuiltInZoomControls(false);
    settings.setUseWideViewPort(false);
    settings.setSupportZoom(false);
    webView.setWebViewClient(new InnerWebViewClient());
  }

  private final class InnerWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      XWebView.this.loadUrl(url);
      return true;
    }
  }
}
