/*
 * Robolectric tests that open each web screen with url and title extras and check what its WebView
 * loaded, plus the two message screens. A custom WebView shadow returns whatever certificate a
 * test puts in its static field. This lets the HTTPS screen's certificate check run against a
 * known and an unknown issuer on the same host name.
 */
package com.unionpay.client.mpos.widget;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.webkit.WebView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.activity.ShowErrorActivity;
import com.unionpay.client.mpos.activity.ShowInfoActivity;
import com.unionpay.client.mpos.util.TransactionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Date;

import static com.unionpay.client.mpos.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pages that show a URL (WebActivity, WebHttpsActivity) or a message (ShowError/ShowInfo). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebActivityTest.CertifiedWebView.class)
public class WebActivityTest {

  /** A page's server certificate, as a WebView on a phone reports it once loaded. */
  @Implements(WebView.class)
  public static class CertifiedWebView extends ShadowWebView {
    /**
     * The field is static, so it is shared by every WebView in the run; each HTTPS test sets it
     * before opening the screen.
     */
    static SslCertificate certificate;

    @Implementation
    protected SslCertificate getCertificate() {
      return certificate;
    }
  }

  @Before
  public void setUp() {
    TestHost.phone();
  }

  private static <T extends MPOSActivity> T open(Class<T> screen, String url) {
    Intent intent = new Intent().putExtra("url", url).putExtra("title", "功能介绍");
    // setup() takes the activity through create, start and resume, so the page has been requested
    // by the time it returns.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static void assertShows(MPOSActivity screen, String url) {
    WebView web = (WebView) screen.findViewById(R.id.webview);
    assertEquals(url, shadowOf(web).getLastLoadedUrl());
    assertEquals("功能介绍", text(screen, R.id.mpos_title_text));
  }

  @Test
  public void webPageOpensWithItsTitle() {
    assertShows(open(WebActivity.class, "http://127.0.0.1/pages/func.html"),
        "http://127.0.0.1/pages/func.html");
  }

  @Test
  public void httpsPageWithATrustedCertificateStays() throws Exception {
    // Both HTTPS tests use the same subject and differ only in the issuer organization, so only
    // the issuer separates the page that stays from the page that is closed.
    CertifiedWebView.certificate = new SslCertificate("CN=pay.card-network.example",
        "O=GeoTrust Inc.", new Date(0), new Date());
    WebHttpsActivity screen = open(WebHttpsActivity.class, "https://pay.card-network.example/a.html");
    assertShows(screen, "https://pay.card-network.example/a.html");
    // The condition is always false, so this just runs the main looper for 500 ms, giving a
    // delayed certificate check time to act before the page is checked as still alive.
    TestHost.idleUntil(() -> false, 500);
    WebView web = (WebView) screen.findViewById(R.id.webview);
    assertFalse(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void httpsPageWithAnUntrustedCertificateIsClosed() throws Exception {
    CertifiedWebView.certificate = new SslCertificate("CN=pay.card-network.example",
        "O=Someone Else", new Date(0), new Date());
    WebHttpsActivity screen = open(WebHttpsActivity.class, "https://pay.card-network.example/a.html");
    WebView web = (WebView) screen.findViewById(R.id.webview);
    // With the other issuer, the WebView is destroyed within five seconds and the
    // illegal-certificate toast is shown.
    assertTrue(TestHost.idleUntil(() -> shadowOf(web).wasDestroyCalled(), 5000));
    assertEquals("请求地址证书非法", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void errorShowsTheMessageUnderTheTradeTitle() {
    Intent intent = new Intent().putExtra("ERR_MSG", "余额不足")
        .putExtra("TRADETYPE", TransactionUtils.TransactionType.GATHERING);
    ShowErrorActivity screen = Robolectric.buildActivity(ShowErrorActivity.class, intent).setup().get();
    assertEquals("余额不足", text(screen, R.id.tv_err_msg));
    assertEquals("消费失败", text(screen, R.id.mpos_title_text));
  }

  @Test
  public void infoShowsTheMessage() {
    Intent intent = new Intent().putExtra("SHOW_INFO", "已提交");
    ShowInfoActivity screen = Robolectric.buildActivity(ShowInfoActivity.class, intent).setup().get();
    // The info screen shows its message in the same text view the error screen uses.
    assertEquals("已提交", text(screen, R.id.tv_err_msg));
  }
}
