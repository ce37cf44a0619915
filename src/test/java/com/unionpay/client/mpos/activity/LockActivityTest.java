/*
 * Tests the gesture lock screen in its unlock, change and switch-off modes, the screen that sets a
 * new pattern, and the account-security screen that opens them. Gestures are played as real touch
 * streams through GestureLayout, from the centre of one point view to the next. SessionManager
 * holds the state checked on both sides: the stored pattern, made of point indexes each followed
 * by '|', the lock switch and the login flag. Before each test, a logged-in session with the lock
 * enabled and this pattern is set up.
 */
package com.unionpay.client.mpos.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.GestureLayout;
import com.unionpay.cordova.MPOSCordovaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.unionpay.client.mpos.TestHost.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gesture lock screens and the account-security screen that switches them. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

  /**
   * Matches the stroke 0, 1, 2, 5, 8 drawn in the unlock tests.
   */
  private static final String PATTERN = "0|1|2|5|8|";

  @Before
  public void setUp() {
    TestHost.phone();
    SessionManager.getInstance().setLoggedIn(true);
    SessionManager.getInstance().setLockEnabled(true);
    SessionManager.getInstance().setLockPattern(PATTERN);
  }

  /** Draws a finger stroke over the centres of the given points (indexes 0..8). */
  static void draw(GestureLayout gesture, int... points) {
    // On a layout that has not been laid out, every point would sit at 0,0, so a stroke would be
    // meaningless.
    assertTrue("gesture not laid out", gesture.getWidth() > 0);
    // All events share one down time, which marks them as one gesture: DOWN on the first point, a
    // MOVE over each point in order (the first included), then UP on the last.
    long start = SystemClock.uptimeMillis();
    touch(gesture, start, MotionEvent.ACTION_DOWN, points[0]);
    for (int point : points) {
      touch(gesture, start, MotionEvent.ACTION_MOVE, point);
    }
    touch(gesture, start, MotionEvent.ACTION_UP, points[points.length - 1]);
  }

  private static void touch(GestureLayout gesture, long start, int action, int index) {
    // Point views carry ids 1..9, so index 0 maps to id 1.
    View point = gesture.findViewById(index + 1);
    MotionEvent event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action,
        point.getLeft() + point.getWidth() / 2f, point.getTop() + point.getHeight() / 2f, 0);
    gesture.dispatchTouchEvent(event);
    // Obtained events come from a pool and are returned once dispatched.
    event.recycle();
  }

  private static LockActivity lock(LockActivity.LockAction action) {
    // The ACTION extra picks the lock mode; the failure tests pass null for the plain lock.
    Intent intent = new Intent().putExtra("ACTION", action);
    return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
  }

  private static GestureLayout gesture(android.app.Activity screen) {
    return (GestureLayout) screen.findViewById(R.id.gesture);
  }

  private static void assertOpensLogin() throws Exception {
    // Login is the web screen at Login/login.html, and leaving the lock this way signs out and
    // clears the stored pattern.
    Intent next = TestHost.next(MPOSCordovaActivity.class);
    assertTrue(next.getStringExtra("initUrl").endsWith("Login/login.html"));
    assertFalse(SessionManager.getInstance().isLoggedIn());
    assertNull(SessionManager.getInstance().getLockPattern());
  }

  @Test
  public void rightGestureUnlocksAndSwitchesOff() {
    // The right pattern in switch-off mode closes the screen and turns the lock off.
    LockActivity screen = lock(LockActivity.LockAction.ACTION_LOCK_SWITCHOFF);
    draw(gesture(screen), 0, 1, 2, 5, 8);
    assertTrue(screen.isFinishing());
    assertFalse(SessionManager.getInstance().isLockEnabled());
  }

  @Test
  public void rightGestureForChangeOpensTheResetScreen() throws Exception {
    LockActivity screen = lock(LockActivity.LockAction.ACTION_LOCK_CHG);
    draw(gesture(screen), 0, 1, 2, 5, 8);
    // In change mode, the right pattern moves on to the reset screen and leaves the lock on.
    TestHost.next(LockResetActivity.class);
    assertTrue(SessionManager.getInstance().isLockEnabled());
  }

  @Test
  public void wrongGestureCountsDownThenFiveGoToLogin() throws Exception {
    LockActivity screen = lock(null);
    // Three points that do not match the stored five: the hint counts attempts left out of five,
    // so one miss leaves 4.
    draw(gesture(screen), 0, 3, 6);
    assertEquals("密码错误,还可以再输入4次",
        TestHost.text(screen, R.id.lock_hint));
    for (int i = 0; i < 4; i++) {
      // Four more misses make five in a row, which brings up the re-login dialog.
      draw(gesture(screen), 0, 3, 6);
    }
    assertEquals("手势密码连续5次输错,请重新登录", dialogText());
    TestHost.confirmDialog();
    assertOpensLogin();
  }

  @Test
  public void forgotGestureGoesToLogin() throws Exception {
    LockActivity screen = lock(null);
    // The forgot button asks to log in again; confirming signs out the same way as five misses.
    screen.findViewById(R.id.btn_next).performClick();
    assertEquals("忘记手势密码,需重新登录", dialogText());
    TestHost.confirmDialog();
    assertOpensLogin();
  }

  @Test
  public void passedOverPointsJoinTheGestureInOrder() {
    LockResetActivity screen = Robolectric.buildActivity(LockResetActivity.class).setup().get();
    final List<Integer> drawn = new ArrayList<Integer>();
    gesture(screen).setListener(new GestureLayout.PatternListener() {
      @Override
      public void onPointSelected(Integer index) {
      }

      @Override
      public void onPatternStart() {
      }

      @Override
      public void onPatternComplete(List<Integer> pattern) {
        drawn.addAll(pattern);
      }
    });
    // 0 to 8 passes over 4, 8 to 2 over 5; 2 to 6 over 4 again, already drawn
    draw(gesture(screen), 0, 8, 2, 6);
    assertEquals("[0, 4, 8, 5, 2, 6]", drawn.toString());
  }

  @Test
  public void resetTakesTheSameGestureTwice() throws Exception {
    SessionManager.getInstance().setLockEnabled(false);
    final LockResetActivity screen = Robolectric.buildActivity(LockResetActivity.class).setup().get();
    TextView hint = (TextView) screen.findViewById(R.id.lock_reset_hint);
    draw(gesture(screen), 6, 7, 8);
    // The first drawing only asks for the pattern a second time.
    assertEquals("再次绘制解锁图案", hint.getText().toString());
    draw(gesture(screen), 6, 4, 2);
    // A second drawing that differs drops the first, so the prompt starts over.
    assertEquals("绘制解锁图案", hint.getText().toString());
    draw(gesture(screen), 6, 7, 8);
    draw(gesture(screen), 6, 7, 8);
    // Two equal drawings save the pattern, turn the lock on and close the screen after the success
    // dialog.
    assertEquals("绘制成功", dialogText());
    assertTrue(TestHost.idleUntil(screen::isFinishing, 5000));
    assertTrue(SessionManager.getInstance().isLockEnabled());
    assertEquals("6|7|8|", SessionManager.getInstance().getLockPattern());
  }

  @Test
  public void resetCanBeSkipped() throws Exception {
    final LockResetActivity screen = Robolectric.buildActivity(LockResetActivity.class).setup().get();
    // Skipping leaves the lock off and asks for confirmation; the dialog button with that id
    // confirms, and the screen then closes.
    screen.findViewById(R.id.btn_next).performClick();
    assertFalse(SessionManager.getInstance().isLockEnabled());
    Dialog ask = ShadowDialog.getLatestDialog();
    ask.findViewById(268435461).performClick();
    assertTrue(TestHost.idleUntil(screen::isFinishing, 5000));
  }

  @Test
  public void accountSecurityOpensItsPagesAndLockScreens() throws Exception {
    PwdMgrActivity screen = Robolectric.buildActivity(PwdMgrActivity.class).setup().get();
    screen.findViewById(R.id.chg_phone).performClick();
    Intent phone = TestHost.next(MPOSCordovaActivity.class);
    // Phone and password changes open web pages in the Cordova screen, told apart by their
    // initUrl.
    assertTrue(phone.getStringExtra("initUrl").endsWith("Login/loginModify.html"));
    screen.findViewById(R.id.chg_pwd).performClick();
    assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("initUrl")
        .endsWith("password/change.html"));

    screen.findViewById(R.id.chg_gesture).performClick();
    // Changing the gesture goes through the lock screen in change mode.
    assertEquals(LockActivity.LockAction.ACTION_LOCK_CHG,
        shadowOf(screen).getNextStartedActivity().getSerializableExtra("ACTION"));
    // lock on: switching goes through the lock screen; lock off: to the reset screen
    assertEquals("启用手势密码",
        TestHost.text(screen, R.id.switch_text));
    // With the lock on, the switch opens the lock screen in switch-off mode, so the pattern must
    // be drawn before the lock goes off.
    screen.findViewById(R.id.switch_gesture).performClick();
    Intent off = shadowOf(screen).getNextStartedActivity();
    assertEquals(LockActivity.LockAction.ACTION_LOCK_SWITCHOFF, off.getSerializableExtra("ACTION"));
    SessionManager.getInstance().setLockEnabled(false);
    screen.findViewById(R.id.switch_gesture).performClick();
    // With the lock off, the switch opens the reset screen to set a pattern; the label is read
    // again after this click.
    TestHost.next(LockResetActivity.class);
    assertEquals("关闭手势密码",
        TestHost.text(screen, R.id.switch_text));
  }
}
