package com.unionpay.client.mpos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.activity.LoginActivity;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start need around the app: the phone's state and the server stand-in. */
public final class TestHost {

  private TestHost() {
  }

  /** A phone on Wi-Fi has DHCP info; Robolectric leaves it null, and the app reads it. */
  public static void phone() {
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setDhcpInfo(new DhcpInfo());
  }

  /** The server stand-in on the port that the app's url.properties names. */
  public static StubServer server() throws Exception {
    return new StubServer().start(Uri.parse(MposApi.baseUrl).getPort());
  }

  /** Runs the main looper until the condition holds or the time runs out; true if it held. */
  public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, long millis)
      throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  /** For test classes: phone() and the server stand-in around each test. */
  public abstract static class WithServer {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
      phone();
      server = server();
    }

    @After
    public void stopServer() {
      server.stop();
    }
  }

  /** The key set-up the app's start runs (ActionDispatcher.initPlugin "B"); it must succeed. */
  public static ActionDispatcher initPlugin(Context context) throws Exception {
    String[] result = new String[1];
    ActionDispatcher dispatcher = ActionDispatcher.create(context, new ActionDispatcher.PluginInitListener() {
      @Override
      public void onUPMposPluginResult(boolean success, String code, String msg) {
      }

      @Override
      public void onUPMposPluginInitResult(boolean success, String msg) {
        result[0] = success + " " + msg;
      }
    });
    dispatcher.initPlugin("B");
    assertTrue(idleUntil(() -> result[0] != null, 10000));
    assertEquals("true 初始化成功", result[0]);
    return dispatcher;
  }

  /** Opens a server session the way the app's start does (key set-up through initPlugin). */
  public static void openSession(Activity activity) throws Exception {
    XDesUtils.initInstance(activity);
    initPlugin(activity);
  }

  /** Signs a new user in through the login screen; other screens' tests start from here. */
  public static void signIn(StubServer server, String phone, String password) throws Exception {
    server.state().addUser(phone, password);
    LoginActivity login = typeIn(phone, password);
    openSession(login);
    // the session of an earlier test is not this server's
    SessionManager.getInstance().setLoggedIn(false);
    login.findViewById(R.id.btnLogin).performClick();
    assertTrue(idleUntil(() -> SessionManager.getInstance().isLoggedIn(), 10000));
  }

  /** The login screen with the phone and password typed in. */
  public static LoginActivity typeIn(String phone, String password) {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    type(login, R.id.userName, phone);
    type(login, R.id.userPWD, password);
    return login;
  }

  /** The next screen started (by any screen), waited for if none yet; it must be of this class. */
  public static Intent next(Class<?> screen) throws Exception {
    Intent[] next = {nextStarted()};
    assertTrue("nothing started", next[0] != null || idleUntil(() -> (next[0] = nextStarted()) != null, 60000));
    assertEquals(screen.getName(), next[0].getComponent().getClassName());
    return next[0];
  }

  /** The next screen started, which must be of this class, built and shown. */
  public static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
    return Robolectric.buildActivity(screen, next(screen)).setup();
  }

  /** The next screen of this class started (by any screen), waiting for it; earlier others are dropped. */
  public static Intent started(Class<?> screen) throws Exception {
    Intent[] found = new Intent[1];
    idleUntil(() -> {
      Intent next;
      while (found[0] == null && (next = nextStarted()) != null) {
        found[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
      }
      return found[0] != null;
    }, 10000);
    assertTrue(screen.getName() + " not started", found[0] != null);
    return found[0];
  }

  private static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The text a screen's text view shows. */
  public static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Types the text into a screen's field. */
  public static void type(Activity screen, int id, String text) {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  /** The texts of every row an adapter gives, one string per row. */
  public static java.util.List<String> rows(Adapter adapter, ViewGroup parent) {
    java.util.List<String> rows = new java.util.ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      rows.add(text(adapter.getView(i, null, parent)));
    }
    return rows;
  }

  /** The visible texts of a view tree, space separated. */
  public static String text(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (view instanceof TextView) {
      return ((TextView) view).getText().toString();
    }
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        String child = text(group.getChildAt(i));
        if (!child.isEmpty()) {
          text.append(text.length() == 0 ? "" : " ").append(child);
        }
      }
    }
    return text.toString();
  }

  /** The message of the dialog showing now, or null. */
  public static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(268435459);
    return message == null ? null : message.getText().toString();
  }

  /** Waits for the dialog with this message. */
  public static void awaitDialog(String text, long millis) throws Exception {
    assertTrue(text + " / " + dialogText() + " / " + ShadowToast.getTextOfLatestToast(), idleUntil(() -> text.equals(dialogText()), millis));
  }

  /** Taps the confirm button of the latest dialog. */
  public static void confirmDialog() {
    ShadowDialog.getLatestDialog().findViewById(268435461).performClick();
  }
}
