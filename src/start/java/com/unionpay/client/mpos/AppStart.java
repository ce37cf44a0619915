/*
 * Runs the app from its splash screen under Robolectric until MainActivity is reached, no new
 * screen starts within 15 seconds, or ten screens have passed. The StubServer from TestHost is
 * given one user and one message before the first activity is built, and it is stopped in the
 * finally block on every exit path. Each step of the loop waits for the next started Intent,
 * builds and sets up that activity, runs the looper, prints its visible texts, and then calls act
 * to do the user's step on it.
 */
package com.unionpay.client.mpos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.client.mpos.activity.SplashScreenActivity;
import com.unionpay.client.mpos.activity.WelcomeActivity;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.server.StubServer;

import java.time.Duration;

import org.apache.cordova.PluginResults;
import org.json.JSONObject;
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
    // Registers the account that act signs in with on the login page.
    server.state().addUser(USER, PASSWORD).usrBussBmp = "11111111111111111111";
    server.state().messages.add(new JSONObject().put("Title", "欢迎使用").put("transDtTm", "2020-01-01 09:00:00"));
    try {
      Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
      show(activity);
      // The cap of ten screens ends the loop if the app keeps starting screens without ever
      // reaching MainActivity.
      for (int screens = 0; screens < 10 && !(activity instanceof MainActivity); screens++) {
        Intent next = waitForNextScreen(activity, 15000);
        if (next == null) {
          break;
        }
        // The started Intent names its target by class name; asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> type =
            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(type, next).setup().get();
        // Lets posted work and animation frames run for about a second before the screen is
        // printed and acted on.
        settle(1000);
        show(activity);
        act(activity);
      }
    } finally {
      server.stop();
    }
  }

  private static final String USER = "13800000000";
  private static final String PASSWORD = "123456";

  /** What the user does on this screen: start on the guide's last page, sign in, the tabs. */
  private static void act(Activity activity) throws Exception {
    if (activity instanceof WelcomeActivity) {
      ViewPager pager = (ViewPager) activity.findViewById(R.id.welcome_view_pager);
      // Jumps straight to the last guide page, at index count minus one.
      pager.setCurrentItem(pager.getAdapter().getCount() - 1);
      settle(200);
      System.out.println("  (the user swipes to the last guide page)");
      show(activity);
      for (int i = 0; i < pager.getChildCount(); i++) {
        View start = pager.getChildAt(i).findViewById(R.id.start_btn);
        if (start.getVisibility() == View.VISIBLE) {
          System.out.println("  (the user presses " + ((TextView) start).getText() + ")");
          start.performClick();
        }
      }
    } else if (activity instanceof MPOSCordovaActivity
        && shadowOf(PluginResults.webView((MPOSCordovaActivity) activity)).getLastLoadedUrl()
            .contains("Login/login.html")) {
      // Page scripts don't run here: the page's login button reaches the plugin through the bridge.
      System.out.println("  (the user signs in as " + USER + ": UPWebUserPlugin login)");
      // Calls the plugin's login action directly, with callback id cb1 and a JSON array holding
      // one form-encoded userName and password string.
      PluginResults.webView((MPOSCordovaActivity) activity).pluginManager.exec("UPWebUserPlugin",
          "login", "cb1", "[\"userName=" + USER + "&password=" + PASSWORD + "\"]");
    } else if (activity instanceof MainActivity) {
      // Taps the shop tab and then the setting tab, printing the screen after each.
      for (int tab : new int[] {R.id.tab_shop, R.id.tab_setting}) {
        System.out.println("  (the user taps " + ((TextView) activity.findViewById(tab)).getText() + ")");
        activity.findViewById(tab).performClick();
        settle(1000);
        show(activity);
      }
    }
  }

  /** Runs the main looper, frames included, for about this long. */
  private static void settle(long millis) throws InterruptedException {
    // Each round advances the looper clock by 50 ms and sleeps 50 ms of real time, so background
    // threads can post their results. For example, 1000 ms gives about 20 rounds.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  /** Runs the main looper until the app starts another screen, or the time runs out. */
  private static Intent waitForNextScreen(Activity current, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    Dialog shown = null;
    while (System.currentTimeMillis() < end) {
      // idle runs only the work already due, without moving the looper clock forward.
      shadowOf(Looper.getMainLooper()).idle();
      // getNextStartedActivity removes the Intent it returns, so an implicit Intent without a
      // component is dropped, and the loop keeps waiting for one it can build.
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        return next;
      }
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Remembers the last dialog printed, so each newly shown dialog is printed only once.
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
    // A web view is reported unless it is GONE, so an INVISIBLE one is still listed before the
    // visibility check below returns.
    if (view instanceof WebView && view.getVisibility() != View.GONE) {
      // Cordova shows its web view once the page has loaded.
      System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
    }
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof ImageView) {
      System.out.println(indent + "[image]");
    } else if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Empty text falls back to the hint, so empty input fields still show their prompt.
      CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
      if (shown != null && shown.length() > 0) {
        System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
      }
    }
    // Children are printed with the same indent, so the output stays flat instead of nesting by
    // depth.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i), indent);
      }
    }
  }
}
