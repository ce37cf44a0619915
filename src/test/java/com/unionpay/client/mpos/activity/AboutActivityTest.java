/*
 * Tests the about screen with a signed-in session. On opening, the screen asks the test server for
 * the app version and shows either the up-to-date hint or a new-version mark. Each test sets the
 * server's version fields first, opens the screen through about(), then clicks rows and checks
 * dialogs, started intents and the downloaded file.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.WebActivity;
import com.unionpay.cordova.MPOSCordovaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.unionpay.client.mpos.TestHost.dialogText;
import static com.unionpay.client.mpos.TestHost.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // Storage is reported as mounted so the update download can write under the external storage
    // directory.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // no gesture lock over the screens here
    SessionManager.getInstance().setLockEnabled(false);
    signIn(server, "13800000003", "abc123");
  }

  /**
   * Waits up to ten seconds for either outcome of the version check, so each test starts with it
   * finished; the assert fails if neither appears.
   */
  private AboutActivity about() throws Exception {
    final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // the version check's answer: the new-version mark or "up to date"
    assertTrue(TestHost.idleUntil(
        () -> about.findViewById(R.id.about_new_version).getVisibility() == View.VISIBLE
            || "已是最新版本".equals(hint(about)), 10000));
    return about;
  }

  private static String hint(AboutActivity about) {
    return TestHost.text(about, R.id.about_new_version_hint);
  }

  @Test
  public void upToDateIsShown() throws Exception {
    AboutActivity about = about();
    assertEquals("已是最新版本", hint(about));
    assertEquals(View.GONE, about.findViewById(R.id.about_new_version).getVisibility());
  }

  @Test
  public void updateDownloadsAndInstalls() throws Exception {
    // Version 000013 makes an update available, and 5000 bytes of value 7 are served as the file
    // so the saved copy can be compared byte for byte.
    server.state().appVersion = "000013";
    byte[] apk = new byte[5000];
    Arrays.fill(apk, (byte) 7);
    server.state().appFile = apk;
    AboutActivity about = about();
    assertEquals(View.VISIBLE, about.findViewById(R.id.about_new_version).getVisibility());

    // The version row shows the server's update text in a dialog, and confirming it starts the
    // download.
    about.findViewById(R.id.chkVersion).performClick();
    assertEquals(server.state().appUpdInfo, dialogText());
    TestHost.confirmDialog();
    File saved = new File(Environment.getExternalStorageDirectory(), "download/mPOS.apk");
    // The install intent, a VIEW of the saved file as a package archive, is awaited for up to ten
    // seconds while the looper runs.
    assertTrue(TestHost.idleUntil(() -> shadowOf(about).peekNextStartedActivity() != null, 10000));
    Intent install = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(saved.getPath(), install.getData().getPath());
    assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void forcedUpdateWithoutTheFileFails() throws Exception {
    // A minimum version equal to the current one forces the update; with no appFile set, the
    // download gets no file.
    server.state().appMinVersion = "000013";
    server.state().appVersion = "000013";
    AboutActivity about = about();
    about.findViewById(R.id.chkVersion).performClick();
    TestHost.confirmDialog();
    // Right after confirming, the in-progress dialog shows; within ten seconds it must give way to
    // the failure dialog.
    assertEquals("更新中...", dialogText());
    TestHost.awaitDialog("下载失败", 10000);
  }

  @Test
  public void pagesOpenFromTheirRows() throws Exception {
    AboutActivity about = about();
    // Each row starts its own page: the notes in WebActivity, the guide as on first launch, and
    // service info in the Cordova activity.
    about.findViewById(R.id.versionDes).performClick();
    Intent version = TestHost.next(WebActivity.class);
    assertEquals("版本说明", version.getStringExtra("title"));
    assertTrue(version.getStringExtra("url").endsWith("version2.0.html"));
    about.findViewById(R.id.showFuction).performClick();
    assertEquals("功能介绍", shadowOf(about).getNextStartedActivity().getStringExtra("title"));
    about.findViewById(R.id.showWelcome).performClick();
    Intent guide = TestHost.next(WelcomeActivity.class);
    assertEquals(WelcomeActivity.TYPE_FIRST_LAUNCH, guide.getStringExtra(WelcomeActivity.FROM_TYPE_KEY));
    about.findViewById(R.id.serviceInfo).performClick();
    Intent service = TestHost.next(MPOSCordovaActivity.class);
    assertTrue(service.getStringExtra("initUrl").endsWith("Service/serviceInfo.html"));
  }
}
