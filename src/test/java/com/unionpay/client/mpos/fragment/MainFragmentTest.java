/*
 * Exercises MainActivity's home fragment against the stub server. It covers the banners, the
 * shortcut grid, the system message and the logo loaded from server state, and their reload on a
 * pull-down. It also covers dragging and deleting shortcuts, picking them from the all-apps list,
 * and the screens opened for each app id. Static helpers walk the view tree to find views by
 * class, read the shortcut names in grid order, find a cell by its name, and step the main looper
 * until the grid matches. Each test opens MainActivity through MainActivityTest with a business
 * bitmap and a level, and tearDown closes it.
 */
package com.unionpay.client.mpos.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.MainActivityTest;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.activity.AttachMchntActivity;
import com.unionpay.client.mpos.activity.CheckInActivity;
import com.unionpay.client.mpos.activity.LockResetActivity;
import com.unionpay.client.mpos.activity.UPActivityAllApp;
import com.unionpay.client.mpos.common.AppListEngine;
import com.unionpay.client.mpos.model.AppMethodsInvoker;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.UPPullToRefreshLifeMainView;
import com.unionpay.cordova.MPOSCordovaActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // The app list and the session are kept once per process: each test starts as a new process.
    java.lang.reflect.Field engine = AppListEngine.class.getDeclaredField("instance");
    // The field is private and static, so reflection opens it and null is set with no instance.
    engine.setAccessible(true);
    engine.set(null, null);
    SessionManager.getInstance().put("IsUsrBussBmp", "useMcht");
  }

  @After
  public void tearDown() {
    MainActivityTest.closeMain();
  }

  /**
   * Walks the tree depth first, a parent before its children and children in index order, so grid
   * cells come out in grid order. Matches are appended to found, which is also returned, so each
   * caller passes a new list.
   */
  static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        find(((ViewGroup) root).getChildAt(i), type, found);
      }
    }
    return found;
  }

  /** Lets the main looper's frames run, so views are measured and laid out. */
  static void frames() {
    // Advances the main looper's clock by 100 ms, running the posted messages and frame callbacks
    // due by then so views get measured and laid out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** The app names of the grid's shortcut cells, in order. */
  static List<String> shortcuts(View fragmentView) {
    List<String> names = new ArrayList<>();
    for (TextView name : find(fragmentView, TextView.class, new ArrayList<>())) {
      // Only a cell's name text has the id tv_name; every other TextView is skipped.
      if (name.getId() == R.id.tv_name) {
        names.add(name.getText().toString());
      }
    }
    return names;
  }

  private static JSONObject app(String id, String name, String stat) throws Exception {
    return new JSONObject().put("appId", id).put("appVer", "2").put("appName", name)
        .put("appStat", stat).put("seniorId", "-01");
  }

  /** The grid cell showing this app name. */
  static View cell(View fragmentView, String name) {
    for (TextView text : find(fragmentView, TextView.class, new ArrayList<>())) {
      if (text.getId() == R.id.tv_name && name.contentEquals(text.getText())) {
        View cell = text;
        // Climbs from the name text up to the grid's direct child, which is the whole cell view
        // that is clicked and dragged.
        while (!(cell.getParent() instanceof DynamicGridView)) {
          cell = (View) cell.getParent();
        }
        return cell;
      }
    }
    // Fails the test when no cell shows that name.
    throw new AssertionError("no cell " + name);
  }

  private static View home(MainActivity main) {
    // The fragment in the content container is the home screen under test.
    return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
  }

  /** Runs frames until the home grid shows these shortcuts, in this order. */
  private static void waitForShortcuts(View home, String... names) throws Exception {
    List<String> want = java.util.Arrays.asList(names);
    // The result of the wait is ignored; if 10 s pass, the assertion below reports the names
    // actually shown.
    TestHost.idleUntil(() -> {
      frames();
      return shortcuts(home).equals(want);
    }, 10000);
    assertEquals(want, shortcuts(home));
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // The down time and the event time are the same instant; the event is recycled after dispatch
    // because obtain takes it from a pool.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void homeShowsBannersShortcutsAndMessage() throws Exception {
    server.state().banners.add(new JSONObject().put("picUrl", MposApi.getPageUrl("Ad/1.html")));
    server.state().banners.add(new JSONObject().put("picUrl", MposApi.getPageUrl("Ad/2.html")));
    server.state().apps.add(app("021", "转账", "2"));
    server.state().messages.add(new JSONObject().put("Title", "系统维护通知")
        .put("transDtTm", "2020-01-02 10:00:00"));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A 6 by 4 PNG, sent as Base64 without line breaks, becomes the logo; its width of 6 is
    // checked on the title image below.
    Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    server.state().logo.put("logoPicMain", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    server.state().logo.put("logoVer", "02");
    View home = home(MainActivityTest.openMain(server.state(), "11111111111111111111", "1"));
    ViewPager banners = find(home, ViewPager.class, new ArrayList<>()).get(0);
    // The server's app 转账 comes first, followed by the five shortcuts that every test here shows.
    waitForShortcuts(home, "转账", "收款", "账本", "货架", "撤销", "余额查询");
    assertEquals(2, banners.getAdapter().getCount());
    assertEquals("系统维护通知", ((TextView) home.findViewById(R.id.sys_msg_text)).getText().toString());
    // The logo version reaching 02 in the session shows that the logo reply was stored.
    assertTrue(TestHost.idleUntil(() -> "02".equals(SessionManager.getInstance().getLogoVersion()), 10000));
    Drawable logo = ((ImageView) home.findViewById(R.id.nav_title_img)).getDrawable();
    assertEquals(6, ((BitmapDrawable) logo).getBitmap().getWidth());

    // findViewById on the pager returns the first banner cell, whose page URL opens in the web
    // container.
    banners.findViewById(R.id.iv_view_pager_cell).performClick();
    assertEquals(MposApi.getPageUrl("Ad/1.html"),
        TestHost.started(MPOSCordovaActivity.class).getStringExtra("initUrl"));
    // With a business bitmap of all ones, the collection shortcut opens CheckInActivity.
    cell(home, "收款").performClick();
    TestHost.started(CheckInActivity.class);
    home.findViewById(R.id.sys_msg_layout).performClick();
    assertEquals(MposApi.getPageUrl("More/message/message.html"),
        TestHost.started(MPOSCordovaActivity.class).getStringExtra("initUrl"));
  }

  @Test
  public void pullingDownReloadsBannersShortcutsAndMessage() throws Exception {
    View home = home(MainActivityTest.openMain(server.state(), "11111111111111111111", "1"));
    ViewPager banners = find(home, ViewPager.class, new ArrayList<>()).get(0);
    waitForShortcuts(home, "收款", "账本", "货架", "撤销", "余额查询");
    // With no banners in server state the pager is hidden.
    assertTrue(TestHost.idleUntil(() -> banners.getVisibility() == View.GONE, 10000));

    server.state().banners.add(new JSONObject().put("picUrl", MposApi.getPageUrl("Ad/1.html")));
    server.state().apps.add(app("021", "转账", "2"));
    server.state().messages.add(new JSONObject().put("Title", "新消息")
        .put("transDtTm", "2020-01-03 10:00:00"));
    UPPullToRefreshLifeMainView pull =
        (UPPullToRefreshLifeMainView) home.findViewById(R.id.view_content_container);
    // The drag runs down the middle of the view's width, from y 20 to 600 in 40 px steps, which is
    // far enough to start a refresh.
    float x = pull.getWidth() / 2f;
    touch(pull, MotionEvent.ACTION_DOWN, x, 20);
    for (int y = 40; y <= 600; y += 40) {
      touch(pull, MotionEvent.ACTION_MOVE, x, y);
    }
    touch(pull, MotionEvent.ACTION_UP, x, 600);
    waitForShortcuts(home, "转账", "收款", "账本", "货架", "撤销", "余额查询");
    // The refresh indicator clears only as frames run, so each poll steps the looper first.
    assertTrue(TestHost.idleUntil(() -> {
      frames();
      return !pull.isRefreshing();
    }, 10000));
    // The reload shows the one banner and the newest message that were added after the first load.
    assertEquals(1, banners.getAdapter().getCount());
    assertEquals("新消息", ((TextView) home.findViewById(R.id.sys_msg_text)).getText().toString());
  }

  @Test
  public void shortcutsAreDraggedAndDeleted() throws Exception {
    server.state().apps.add(app("014", "银联钱包", "1"));
    server.state().apps.add(app("019", "提现", "1"));
    View home = home(MainActivityTest.openMain(server.state(), "11111111111111111111", "1"));
    waitForShortcuts(home, "银联钱包", "提现", "收款", "账本", "货架", "撤销", "余额查询");
    DynamicGridView grid = find(home, DynamicGridView.class, new ArrayList<>()).get(0);
    View target = cell(home, "提现");
    // A long click starts dragging 银联钱包, the move over the centre of 提现 swaps the two, and UP ends
    // the drag.
    cell(home, "银联钱包").performLongClick();
    touch(grid, MotionEvent.ACTION_MOVE, target.getLeft() + target.getWidth() / 2f,
        target.getTop() + target.getHeight() / 2f);
    touch(grid, MotionEvent.ACTION_UP, target.getLeft() + 1, target.getTop() + 1);
    waitForShortcuts(home, "提现", "银联钱包", "收款", "账本", "货架", "撤销", "余额查询");
    // The new order is saved: the first stored shortcut now has the key 019.
    assertEquals("019", AppListEngine.getInstance(home.getContext()).loadShortCuts().getItem(0).getKey());

    cell(home, "银联钱包").performLongClick();
    // A long click followed by UP without a move leaves the grid in edit mode, so the delete badge
    // shows.
    touch(grid, MotionEvent.ACTION_UP, 0, 0);
    frames();
    View delete = cell(home, "银联钱包").findViewById(R.id.iv_del);
    assertTrue(delete.isShown());
    delete.performClick();
    waitForShortcuts(home, "提现", "收款", "账本", "货架", "撤销", "余额查询");
    // After the delete, the stored shortcuts no longer contain 014.
    assertFalse(AppListEngine.getInstance(home.getContext()).loadShortCuts().contains("014"));
  }

  @Test
  public void theAddCellPicksTheShortcuts() throws Exception {
    View home = home(MainActivityTest.openMain(server.state(), "11111111111111111111", "1"));
    waitForShortcuts(home, "收款", "账本", "货架", "撤销", "余额查询");
    DynamicGridView grid = find(home, DynamicGridView.class, new ArrayList<>()).get(0);
    // The grid's last child is the add cell, which starts the all-apps list.
    grid.getChildAt(grid.getChildCount() - 1).performClick();
    Intent intent = TestHost.started(UPActivityAllApp.class);
    // Main is paused while the list screen runs and resumed afterwards, so the grid picks up the
    // new choice when it returns.
    MainActivityTest.controller().pause();
    UPActivityAllApp all = Robolectric.buildActivity(UPActivityAllApp.class, intent).setup().get();
    frames();
    ListView list = (ListView) all.findViewById(R.id.list_app);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Clicking the 账本 row deselects it, and the grid later drops it.
      if ("账本".contentEquals(((TextView) row.findViewById(R.id.app_title)).getText())) {
        row.performClick();
      }
    }
    all.onBackPressed();
    MainActivityTest.controller().resume();
    waitForShortcuts(home, "收款", "货架", "撤销", "余额查询");
  }

  @Test
  public void aShortcutSendsAMerchantWithoutBusinessToAttach() throws Exception {
    // With a bitmap of all zeros, the same collection shortcut opens AttachMchntActivity instead
    // of CheckInActivity.
    View home = home(MainActivityTest.openMain(server.state(), "00000000000000000000", "1"));
    waitForShortcuts(home, "收款", "账本", "货架", "撤销", "余额查询");
    cell(home, "收款").performClick();
    TestHost.started(AttachMchntActivity.class);
  }

  @Test
  public void everyAppIdOpensItsScreen() throws Exception {
    MainActivity main = MainActivityTest.openMain(server.state(), "11111111111111111111", "1");
    // After sign-in without a gesture pattern the app asks for one (LockResetActivity).
    TestHost.started(LockResetActivity.class);
    AppMethodsInvoker invoker = AppMethodsInvoker.getInstance(main);
    // Ids run from 1 to 23 and are zero-padded to three digits by %03d, so 7 becomes 007.
    for (int id = 1; id <= 23; id++) {
      String appId = String.format("%03d", id);
      String result = invoker.invokeMethod(appId);
      // getNextStartedActivity removes the intent from the queue, so each id sees only the start
      // it caused.
      Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      // Ids 015 to 018 open nothing: invokeMethod returns 应用未找到 for them, and for every other id
      // it returns null and starts a screen.
      if (id >= 15 && id <= 18) {
        assertEquals(appId, "应用未找到", result);
        assertNull(appId, opened);
      } else {
        assertNull(appId, result);
        assertNotNull(appId, opened);
      }
    }
  }
}
