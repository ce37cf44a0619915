/*
 * Robolectric tests of the lock handling shared by the app's screens: the forgot-pattern alert on
 * LockActivity, and the lock broadcast that sends the front screen to LockResetActivity or
 * LockActivity. Both run on TestHost's phone setup. They read started screens through nextStarted,
 * which takes the next started intent off Robolectric's queue, so each start is seen only once.
 */
package com.unionpay.client.mpos.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.activity.LockActivity;
import com.unionpay.client.mpos.activity.LockResetActivity;
import com.unionpay.client.mpos.activity.ShowInfoActivity;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.cordova.MPOSCordovaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MPOSActivityTest {

  @Before
  public void setUp() {
    TestHost.phone();
  }

  private static String nextStarted(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  /** The lock screen's "forgot pattern" alert: cancel only closes it, confirm signs out. */
  @Test
  public void alertButtonIdsReachTheScreensListener() {
    SessionManager.getInstance().setLoggedIn(true);
    LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
    lock.findViewById(R.id.btn_next).performClick();
    Dialog alert = ShadowDialog.getLatestDialog();
    alert.findViewById(268435462).performClick();
    assertFalse(alert.isShowing());
    assertNull(nextStarted(lock));
    lock.findViewById(R.id.btn_next).performClick();
    // The second click opens the alert again; confirming it starts the Cordova activity and clears
    // the logged-in flag.
    TestHost.confirmDialog();
    assertEquals(MPOSCordovaActivity.class.getName(), nextStarted(lock));
    assertFalse(SessionManager.getInstance().isLoggedIn());
  }

  /** SessionManager's lock broadcast reaches the screen in front, which opens the lock screen. */
  @Test
  public void lockBroadcastOpensTheLockScreenByType() throws Exception {
    SessionManager session = SessionManager.getInstance();
    session.setLoggedIn(true);
    session.setLocked(false);
    session.setLockEnabled(true);
    // no pattern yet: lock_type "1" at once, the reset screen
    ActivityController<ShowInfoActivity> front =
        Robolectric.buildActivity(ShowInfoActivity.class).setup();
    // A one-slot array lets the lambda keep the class name it found, since captured locals must be
    // effectively final.
    String[] started = new String[1];
    assertTrue(TestHost.idleUntil(() -> (started[0] = nextStarted(front.get())) != null, 2000));
    assertEquals(LockResetActivity.class.getName(), started[0]);
    front.pause();
    // a pattern and a last touch almost five minutes ago: the timer sends lock_type "0"
    session.setLockPattern("0,1,2,5");
    session.refreshTouchTime();
    // refreshTouchTime stamps the current time; moving it back 300000 ms and forward 300 ms leaves
    // the last touch 299.7 seconds old, so five minutes pass about 300 ms after resume.
    session.put("g_last_touch_time", (Long) session.get("g_last_touch_time") - 300000L + 300L);
    front.resume();
    // Nothing is started right at resume; the lock screen must then appear within three seconds,
    // which the 300 ms margin allows.
    assertNull(nextStarted(front.get()));
    assertTrue(TestHost.idleUntil(() -> (started[0] = nextStarted(front.get())) != null, 3000));
    assertEquals(LockActivity.class.getName(), started[0]);
  }
}
