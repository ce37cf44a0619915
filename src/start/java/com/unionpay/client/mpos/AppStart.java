package com.unionpay.client.mpos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unionpay.client.mpos.activity.SplashScreenActivity;
import com.unionpay.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): runs the app under Robolectric as Android would, with the server stand-in
 * up on loopback, and prints each screen it reaches with the texts of its visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    TestHost.phone();
    StubServer server = TestHost.server();
    try {
      Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
      show(activity);
      for (int screens = 0; screens < 10; screens++) {
        Intent next = waitForNextScreen(activity, 15000);
        if (next == null) {
          break;
        }
        Class<? extends Activity> type =
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(type, next).setup().get();
        show(activity);
      }
    } finally {
      server.stop();
    }
  }

  /** Runs the main looper until the app starts another screen, or the time runs out. */
  private static Intent waitForNextScreen(Activity current, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    Dialog shown = null;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        return next;
      }
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog != shown && dialog.isShowing()) {
        shown = dialog;
        System.out.println("  dialog over " + current.getClass().getSimpleName() + ":");
        printTexts(dialog.getWindow().getDecorView(), "    ");
      }
      Thread.sleep(50);
    }
    return null;
  }

  private static void show(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Screen: " + activity.getClass().getName());
    printTexts(activity.getWindow().getDecorView(), "  ");
  }

  private static void printTexts(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
      if (shown != null && shown.length() > 0) {
        System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i), indent);
      }
    }
  }
}
