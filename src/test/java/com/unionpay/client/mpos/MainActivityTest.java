/*
 * Drives MainActivity after a real sign-in against the test server. A user with a given business
 * bitmap and level is added to the server state, the login page's Cordova plugin signs them in,
 * and the MainActivity started next is built. Tests then click tabs, grid cells and setting rows,
 * and check the fragment shown, the screen started, toasts and dialogs. One static controller
 * holds the open activity, and openMain and tearDown close it.
 */
package com.unionpay.client.mpos;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.unionpay.client.mpos.activity.AboutActivity;
import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.activity.ClerkManageActivity;
import com.unionpay.client.mpos.activity.PwdMgrActivity;
import com.unionpay.client.mpos.activity.TransStatActivity;
import com.unionpay.client.mpos.fragment.MainFragment;
import com.unionpay.client.mpos.fragment.SettingFragment;
import com.unionpay.client.mpos.fragment.ShopFragment;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.widget.MPOSActivity;
import com.unionpay.client.mpos.widget.WebHttpsActivity;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.server.ServerState;

import java.security.Permission;
import java.time.Duration;

import org.apache.cordova.PluginResults;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestHost.WithServer {

  /**
   * JUnit runs this before the inherited stopServer, so the activity is torn down while the server
   * still answers.
   */
  @After
  public void tearDown() {
    closeMain();
  }

  /** Signs in on the login page as its script does (UPWebUserPlugin login); the screen it opens. */
  public static Intent logIn(String usrid, String password) throws Exception {
    MPOSCordovaActivity page = Robolectric.buildActivity(MPOSCordovaActivity.class,
        MPOSActivity.loginIntent(RuntimeEnvironment.getApplication())).setup().get();
    XDesUtils.initInstance(page);
    // Calls the plugin's login action directly with callback id cb1 and one argument, a form
    // string such as userName=13900000009&password=pass1234, as the page script would.
    PluginResults.webView(page).pluginManager.exec("UPWebUserPlugin", "login", "cb1",
        new JSONArray().put("userName=" + usrid + "&password=" + password).toString());
    // Waits up to ten seconds for MainActivity to start, dropping other starts before it, and
    // returns its intent so callers build the screen from it.
    return TestHost.started(MainActivity.class);
  }

  /**
   * Static so the static helpers can reach it from any test; null when nothing is open.
   */
  private static ActivityController<MainActivity> main;

  /**
   * A user with this business bitmap and level signs in; MainActivity opens. The one before is
   * closed, as logging out does: the home tab's fragment is one object for all of them.
   */
  public static MainActivity openMain(ServerState state, String bussBmp, String level) throws Exception {
    // Closing first lets one test call openMain several times, each new user replacing the last
    // screen.
    closeMain();
    // Every call adds the same phone and password; the bitmap and level set on the returned user
    // apply to the sign-in below.
    ServerState.User user = state.addUser("13900000009", "pass1234");
    user.usrBussBmp = bussBmp;
    user.usrLvl = level;
    main = Robolectric.buildActivity(MainActivity.class, logIn(user.usrid, user.password)).setup();
    return main.get();
  }

  public static ActivityController<MainActivity> controller() {
    return main;
  }

  public static void closeMain() {
    if (main != null) {
      main.pause().stop().destroy();
      main = null;
    }
  }

  /** The texts of the visible text views under view. */
  public static String texts(View view) {
    // Each text is followed by '|'; for example, a group with visible views "A" and "B" gives
    // "A|B|".
    StringBuilder out = new StringBuilder();
    // Only this view's own visibility is checked, so children of a hidden group are still visited.
    if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
      out.append(((TextView) view).getText()).append('|');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        out.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return out.toString();
  }

  private static Object shown(MainActivity main) {
    return main.getSupportFragmentManager().findFragmentById(R.id.content);
  }

  @Test
  public void tabsOpenTheirFragmentsAndAnUpdateIsOffered() throws Exception {
    server.state().appVersion = "000013";
    server.state().appUpdInfo = "新版本13";
    MainActivity main = openMain(server.state(), "11111111111111111111", "1");
    assertTrue(shown(main) instanceof MainFragment);
    main.findViewById(R.id.tab_shop).performClick();
    // The condition is always false, so this just runs the main looper for about 100 ms to let the
    // tab switch finish; the false result is ignored.
    TestHost.idleUntil(() -> false, 100);
    assertTrue(shown(main) instanceof ShopFragment);
    main.findViewById(R.id.tab_setting).performClick();
    TestHost.idleUntil(() -> false, 100);
    assertTrue(shown(main) instanceof SettingFragment);

    // The update offer for version 000013 may come after the tabs, so it is awaited for up to ten
    // seconds and matched by the dialog's visible text.
    assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
        && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("新版本13"), 10000));
  }

  @Test
  public void businessBitmapAndLevelLimitTheTabs() throws Exception {
    // Level 2 disables the shop tab and hides the attach-merchant row, even with a bitmap of all
    // ones.
    MainActivity level2 = openMain(server.state(), "11111111111111111111", "2");
    assertFalse(level2.findViewById(R.id.tab_shop).isEnabled());
    level2.findViewById(R.id.tab_setting).performClick();
    TestHost.idleUntil(() -> false, 100);
    assertEquals(View.GONE, level2.findViewById(R.id.setting_attach_mchnt).getVisibility());
    // With the first bitmap character 0, the shop tab leaves MainFragment shown, while settings
    // still opens.
    MainActivity main = openMain(server.state(), "01111111111111111111", "1");
    main.findViewById(R.id.tab_shop).performClick();
    TestHost.idleUntil(() -> false, 100);
    assertTrue(shown(main) instanceof MainFragment);
    main.findViewById(R.id.tab_setting).performClick();
    TestHost.idleUntil(() -> false, 100);
    assertTrue(shown(main) instanceof SettingFragment);

    // An all-zero bitmap makes the shop tab start AttachMchntActivity, and the home fragment
    // stays.
    main = openMain(server.state(), "00000000000000000000", "1");
    main.findViewById(R.id.tab_shop).performClick();
    TestHost.started(AttachMchntActivity.class);
    assertTrue(shown(main) instanceof MainFragment);
  }

  @Test
  public void shopTabOpensItsEntriesAndServicePage() throws Exception {
    MainActivity main = openMain(server.state(), "11111111111111111111", "1");
    main.findViewById(R.id.tab_shop).performClick();
    TestHost.idleUntil(() -> false, 100);
    // idleFor also moves the looper clock forward, so delayed posts run before the loaded URL is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(MposApi.getPageUrl("Service/service.html"),
        shadowOf((WebView) main.findViewById(R.id.kLineView)).getLastLoadedUrl());
    GridView grid = (GridView) main.findViewById(R.id.gridView);
    // Grid positions 0, 1 and 2 map in order to these screens.
    Class<?>[] opens = {TransStatActivity.class, ClerkManageActivity.class, MPOSCordovaActivity.class};
    for (int i = 0; i < opens.length; i++) {
      grid.performItemClick(grid.getChildAt(i), i, i);
      TestHost.started(opens[i]);
    }
  }

  @Test
  public void settingTabRowsOpenTheirScreens() throws Exception {
    MainActivity main = openMain(server.state(), "11111111111111111111", "1");
    main.findViewById(R.id.tab_setting).performClick();
    TestHost.idleUntil(() -> false, 100);
    assertEquals("13900000009", TestHost.text(main, R.id.userPhone));
    // rows and opens are paired by index; for example, setting_clear must start PwdMgrActivity.
    int[] rows = {R.id.setting_clear, R.id.setting_about, R.id.devMger, R.id.faq, R.id.setting_message,
        R.id.setting_attach_mchnt};
    Class<?>[] opens = {PwdMgrActivity.class, AboutActivity.class,
        com.unionpay.client.mpos.sdk.activity.MainActivity.class, WebHttpsActivity.class,
        MPOSCordovaActivity.class, AttachMchntActivity.class};
    for (int i = 0; i < rows.length; i++) {
      main.findViewById(rows[i]).performClick();
      TestHost.started(opens[i]);
    }
    // With no gesture password set, the lock row only shows a toast.
    main.findViewById(R.id.setting_lock).performClick();
    assertEquals("手势密码还未设置,请至账号与安全进行设置", ShadowToast.getTextOfLatestToast());

    main.findViewById(R.id.exitApp).performClick();
    Dialog confirm = ShadowDialog.getLatestDialog();
    assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定要注销退出"));
    TestHost.confirmDialog();
    assertEquals(MposApi.getPageUrl("Login/login.html"),
        TestHost.started(MPOSCordovaActivity.class).getStringExtra("initUrl"));
  }

  @Test
  public void twoQuickBackPressesExit() throws Exception {
    MainActivity main = openMain(server.state(), "11111111111111111111", "1");
    main.onBackPressed();
    assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
    // System.exit would end the test JVM, so a temporary SecurityManager turns the exit into an
    // exception that carries its status.
    SecurityManager before = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      // Left empty so every other check passes, including restoring the old manager in finally.
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      // A second press right after the first calls System.exit(0); reaching fail means it did not.
      main.onBackPressed();
      fail("no exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(before);
    }
  }
}
