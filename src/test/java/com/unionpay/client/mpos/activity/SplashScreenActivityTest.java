/*
 * Tests of the start-up screen. On a first run SplashScreenActivity starts WelcomeActivity's
 * four-page guide. The guide's start button opens the login page in MPOSCordovaActivity and saves
 * appUsedKey, so a later start skips the guide. With the server stopped, start-up shows a failure
 * dialog whose button retries.
 */
package com.unionpay.client.mpos.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.unionpay.client.mpos.MainActivityTest;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends TestHost.WithServer {

  @Test
  public void firstRunShowsTheGuideThenTheLoginPage() throws Exception {
    Robolectric.buildActivity(SplashScreenActivity.class).setup();
    Intent welcome = TestHost.started(WelcomeActivity.class);
    // The guide is built from the intent the splash screen started, so it gets the same extras.
    WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
    ViewPager pager = (ViewPager) guide.findViewById(R.id.welcome_view_pager);
    assertEquals(4, pager.getAdapter().getCount());
    pager.setCurrentItem(3);
    // Idling the main looper for 100 ms lets the pager settle on the last page. The pager holds
    // views of several pages at once, so the loop keeps a start button that is visible.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    View start = null;
    for (int i = 0; i < pager.getChildCount(); i++) {
      View button = pager.getChildAt(i).findViewById(R.id.start_btn);
      if (button.getVisibility() == View.VISIBLE) {
        start = button;
      }
    }
    start.performClick();
    String login = MposApi.getPageUrl("Login/login.html");
    assertEquals(login, TestHost.started(MPOSCordovaActivity.class).getStringExtra("initUrl"));
    // This saved flag is what sends the second start straight to the login page.
    assertTrue(PreferenceStore.getInstance().getBoolean(SplashScreenActivity.appUsedKey));

    // The next start goes straight to the login page.
    Robolectric.buildActivity(SplashScreenActivity.class).setup();
    assertEquals(login, TestHost.started(MPOSCordovaActivity.class).getStringExtra("initUrl"));
  }

  @Test
  public void aFailedInitIsRetried() throws Exception {
    // With the server stopped, the start-up request fails and the failure dialog appears.
    server.stop();
    Robolectric.buildActivity(SplashScreenActivity.class).setup();
    assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
    Dialog failed = ShadowDialog.getLatestDialog();
    assertTrue(MainActivityTest.texts(failed.getWindow().getDecorView()).contains("应用初始化失败，请重试"));
    // A fresh server is started before the button is pressed, so the retry succeeds and reaches
    // the guide.
    server = TestHost.server();
    failed.findViewById(268435461).performClick();
    TestHost.started(WelcomeActivity.class);
  }
}
