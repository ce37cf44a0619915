package com.unionpay.cordova;

import android.content.Intent;

import com.unionpay.client.mpos.MainActivityTest;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.stub.server.StubServer;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResults;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Server pages in tests: no page script runs, so a plugin action is reached as the bridge reaches
 * it (PluginManager.exec) and its result is read from the web view's message queue.
 */
final class Pages {
  /** results by callback id: "<S|F><keepCallback><status> <payload>" */
  private static final Map<String, String> results = new HashMap<>();
  private static int calls;

  private Pages() {
  }

  /** MPOSCordovaActivity on a server page, its results turned on. */
  static MPOSCordovaActivity open(String page) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPOSCordovaActivity.class);
    intent.putExtra(MPOSCordovaActivity.INIT_URL, MposApi.getPageUrl(page));
    return open(intent);
  }

  static MPOSCordovaActivity open(Intent intent) {
    MPOSCordovaActivity activity =
        Robolectric.buildActivity(MPOSCordovaActivity.class, intent).setup().get();
    PluginResults.enable(PluginResults.webView(activity));
    return activity;
  }

  /** Calls the action with a new callback id and returns that id. */
  static String call(CordovaWebView view, String service, String action, String args) {
    String id = service + (++calls);
    view.pluginManager.exec(service, action, id, args);
    return id;
  }

  static String call(MPOSCordovaActivity page, String service, String action, String args) {
    return call(PluginResults.webView(page), service, action, args);
  }

  /** The action's result, waiting up to 10 s; null when none came. */
  static String exec(MPOSCordovaActivity page, String service, String action, String args)
      throws Exception {
    return result(PluginResults.webView(page), call(page, service, action, args));
  }

  static String result(CordovaWebView view, String id) throws Exception {
    return result(view, id, 10000);
  }

  static String result(final CordovaWebView view, final String id, long millis) throws Exception {
    TestHost.idleUntil(() -> {
      take(view);
      return results.containsKey(id);
    }, millis);
    return results.remove(id);
  }

  /** The action's result if it was answered at once (the main looper idled), else null. */
  static String resultNow(CordovaWebView view, String id) {
    shadowOf(android.os.Looper.getMainLooper()).idle();
    take(view);
    return results.remove(id);
  }

  /** Splits the queue's packed messages "<len> <S|F><keep><status> <id> <payload>". */
  private static void take(CordovaWebView view) {
    String packed = PluginResults.take(view);
    for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*'; ) {
      int space = packed.indexOf(' ', at);
      int end = space + 1 + Integer.parseInt(packed.substring(at, space));
      String[] message = packed.substring(space + 1, end).split(" ", 3);
      results.put(message[1], message[0] + " " + message[2]);
      at = end;
    }
  }

  /** Signs in from the login page (its login action); the server gets the user if it lacks it. */
  static void signIn(StubServer server, String phone, String password) throws Exception {
    if (server.state().user(phone) == null) {
      server.state().addUser(phone, password);
    }
    MainActivityTest.logIn(phone, password);
  }
}
