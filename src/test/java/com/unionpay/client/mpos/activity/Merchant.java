package com.unionpay.client.mpos.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.stub.server.StubServer;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/** A merchant signed in through the login screen, and what the history screens show. */
final class Merchant {

  static final String PHONE = "13900000001";

  private Merchant() {
  }

  /** Key set-up (initPlugin) and sign-in on LoginActivity, as the app's start does them. */
  static void signIn(StubServer server) throws Exception {
    server.state().addUser(PHONE, "abc123");
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    XDesUtils.initInstance(login);
    final Boolean[] init = new Boolean[1];
    ActionDispatcher.getInstance(login, new ActionDispatcher.PluginInitListener() {
      @Override
      public void onUPMposPluginResult(boolean success, String respCode, String errorMsg) {
      }

      @Override
      public void onUPMposPluginInitResult(boolean success, String msg) {
        init[0] = success;
      }
    }).initPlugin("B");
    assertTrue(TestHost.idleUntil(() -> init[0] != null, 10000) && init[0]);
    ((EditText) login.findViewById(R.id.userName)).setText(PHONE);
    ((EditText) login.findViewById(R.id.userPWD)).setText("abc123");
    // the session of an earlier test is not this server's
    SessionManager.getInstance().setLoggedIn(false);
    login.findViewById(R.id.btnLogin).performClick();
    assertTrue(TestHost.idleUntil(() -> SessionManager.getInstance().isLoggedIn(), 10000));
  }

  /** The next screen of this class started (by any screen), waiting for it; earlier others are dropped. */
  static android.content.Intent started(Class<?> screen) throws Exception {
    android.content.Intent[] found = new android.content.Intent[1];
    TestHost.idleUntil(() -> {
      android.content.Intent next;
      while (found[0] == null && (next = org.robolectric.Shadows.shadowOf(
          org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
        found[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
      }
      return found[0] != null;
    }, 10000);
    assertTrue(screen.getName() + " not started", found[0] != null);
    return found[0];
  }

  /** The texts of every row an adapter gives, one string per row. */
  static java.util.List<String> rows(Adapter adapter, ViewGroup parent) {
    java.util.List<String> rows = new java.util.ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      rows.add(text(adapter.getView(i, null, parent)));
    }
    return rows;
  }

  /** The visible texts of a view tree, space separated. */
  static String text(View view) {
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
}
