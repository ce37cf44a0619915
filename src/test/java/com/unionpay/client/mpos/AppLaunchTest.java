/*
 * Checks that the app starts the way a phone launches it. The runtime's application must be
 * MPOSApplication, the package's launcher intent must name SplashScreenActivity, and that
 * activity, built from the intent, must still be running.
 */
package com.unionpay.client.mpos;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.client.mpos.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

  @Test
  public void launcherStartsThroughTheApplication() throws Exception {
    TestHost.phone();
    assertTrue(RuntimeEnvironment.getApplication() instanceof MPOSApplication);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
    // setup() takes the splash screen through create, start and resume, and isFinishing catches it
    // closing itself at once.
    Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
    assertFalse(splash.isFinishing());
  }
}
