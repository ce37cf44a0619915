/*
 * Tests the trade list screen against trades added to the test server under the signed-in
 * merchant's phone. The day's trades load a page at a time into a pull-to-refresh list, a
 * statistics row totals them, and popups pick the trade type and the day. Helpers read rows
 * through the list's adapter, drive a pull-up with touch events and tap calendar cells.
 */
package com.unionpay.client.mpos.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Account2ActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    Merchant.signIn(server);
  }

  /** Today (or days back) at 08:mm. */
  private static Date at(int daysBack, int minute) {
    // Seconds keep the current time's value; for example, at(1, 0) is yesterday at 08:00.
    Calendar time = Calendar.getInstance();
    time.add(Calendar.DATE, -daysBack);
    time.set(Calendar.HOUR_OF_DAY, 8);
    time.set(Calendar.MINUTE, minute);
    return time.getTime();
  }

  private static ListView list(Account2Activity screen) {
    return ((PullToRefreshListView) screen.findViewById(R.id.refresh_list_view)).getRefreshableView();
  }

  /** The trade rows shown, once n of them are in. */
  private static List<String> trades(Account2Activity screen, int n) throws Exception {
    List<String> trades = new ArrayList<>();
    // Only rows with the trade-time label count, which skips the header and statistics rows;
    // clearing on each pass keeps just the latest read, and it waits until exactly n rows are in.
    boolean shown = TestHost.idleUntil(() -> {
      trades.clear();
      ListView list = list(screen);
      for (String row : TestHost.rows(list.getAdapter(), list)) {
        if (row.contains("交易时间")) {
          trades.add(row);
        }
      }
      return trades.size() == n;
    }, 10000);
    assertTrue(trades.toString(), shown);
    return trades;
  }

  /** The statistics row under its title. */
  private static String stats(Account2Activity screen) {
    ListView list = list(screen);
    return TestHost.text(list.getAdapter().getView(1, null, list));
  }

  private static void pullUp(View view) {
    // A drag from y 400 to 0 at x 100: a down, four moves 20 ms apart, then an up at 200 ms, all
    // sharing one down time so they form one gesture.
    long t = SystemClock.uptimeMillis();
    float[] ys = {400, 350, 250, 100, 0};
    for (int i = 0; i < ys.length; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 0, 0));
  }

  /** Taps a day of the calendar popup: the latest selectable cell with that day number. */
  private static void pickDate(Account2Activity screen, Date date) {
    screen.findViewById(R.id.date).performClick();
    CalendarPickerView calendar = (CalendarPickerView) screen.calendarPopup.getContentView()
        .findViewById(R.id.calendar_view);
    // The day without a leading zero, for example 5 rather than 05, as the cells show it.
    String day = new SimpleDateFormat("d").format(date);
    CalendarCellView cell = null;
    for (int i = 0; i < calendar.getAdapter().getCount(); i++) {
      CalendarCellView found = cell(calendar.getAdapter().getView(i, null, calendar), day);
      // A later match replaces an earlier one, so the last wins; with no match, cell stays null
      // and the click throws.
      cell = found != null ? found : cell;
    }
    cell.performClick();
  }

  private static CalendarCellView cell(View view, String day) {
    if (view instanceof CalendarCellView) {
      CalendarCellView cell = (CalendarCellView) view;
      // Days of other months and cells that can't be selected are skipped.
      return cell.isCurrentMonth() && cell.isSelectable()
          && day.equals(cell.getDayOfMonthTextView().getText().toString()) ? cell : null;
    }
    CalendarCellView found = null;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount() && found == null; i++) {
        found = cell(((ViewGroup) view).getChildAt(i), day);
      }
    }
    return found;
  }

  @Test
  public void dayAndTypeArePickedAndTheListPagesByPullUp() throws Exception {
    // Amounts are in cents: each of these eleven trades of 100 shows as 1.00.
    for (int i = 0; i < 11; i++) {
      server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 100, "622202*****0123", at(0, i));
    }
    // This other-type trade at 08:30 is the newest, so it heads the list; yesterday's trade and
    // the one under another phone are not in today's list.
    server.state().addTrade(Merchant.PHONE, "IMT003", "004", "P1", 100, "622202*****0123", at(0, 30));
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 5000, "622202*****0123", at(1, 0));
    server.state().addTrade("13900000002", "IMT002", "001", "P1", 700, "622202*****0123", at(0, 0));

    Account2Activity screen = Robolectric.buildActivity(Account2Activity.class).setup().get();
    // The first page holds ten of the twelve rows, while the statistics cover all of them: eleven
    // trades of 1.00 make 11.00 in 11, plus 1.00 of the other type.
    List<String> rows = trades(screen, 10);
    assertTrue(rows.get(0), rows.get(0).contains("交易类型: 消费撤销"));
    assertTrue(rows.get(1), rows.get(1).contains("交易金额: 1.00元"));
    String stats = stats(screen);
    assertTrue(stats, stats.contains("11.00 元 11 笔") && stats.contains("1.00 元 1 笔"));

    ListView list = list(screen);
    // Scrolls to the last row so the pull-up starts at the list's end and loads the two remaining
    // rows.
    list.setSelection(list.getAdapter().getCount() - 1);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    pullUp(screen.findViewById(R.id.refresh_list_view));
    trades(screen, 12);

    screen.findViewById(R.id.type).performClick();
    ((ListView) screen.typePopup.getContentView().findViewById(R.id.lv_popup_list))
        .performItemClick(null, 2, 2);
    assertEquals("退款", TestHost.text(screen, R.id.tv_type));
    assertTrue(trades(screen, 1).get(0).contains("消费撤销"));

    // Entry 0 clears the type filter, so after yesterday is picked only its 5000 trade, shown as
    // 50.00, remains.
    screen.findViewById(R.id.type).performClick();
    ((ListView) screen.typePopup.getContentView().findViewById(R.id.lv_popup_list))
        .performItemClick(null, 0, 0);
    pickDate(screen, at(1, 0));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(at(1, 0)),
        TestHost.text(screen, R.id.tv_date));
    assertTrue(trades(screen, 1).get(0).contains("交易金额: 50.00元"));
    assertTrue(stats(screen), stats(screen).contains("50.00 元 1 笔"));
  }

  @Test
  public void aTurnedScreenShowsTheDayAgain() throws Exception {
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 100, "622202*****0123", at(0, 1));
    ActivityController<Account2Activity> controller = Robolectric.buildActivity(Account2Activity.class).setup();
    trades(controller.get(), 1);
    // recreate() rebuilds the activity as a turned screen does, and the new instance must show the
    // day's trade again.
    controller.recreate();
    assertTrue(trades(controller.get(), 1).get(0).contains("交易金额: 1.00元"));
  }

  @Test
  public void rowActionsReachTheSdkAndHistoryOpens() throws Exception {
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 100, "622202*****0123", at(0, 1));
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 200, "622202*****0123", at(0, 2))
        .signPic = new byte[32];
    server.state().addTrade(Merchant.PHONE, "IMT028", "020", "P1", 300, "622202*****0123", at(0, 3))
        .signPic = new byte[32];
    Account2Activity screen = Robolectric.buildActivity(Account2Activity.class).setup().get();
    // Newest first: row 0 is the signed 300 trade of IMT028, and row 2 is the unsigned 100 trade.
    List<String> rows = trades(screen, 3);
    // signed rows are reprinted (by posSn and time for e-cash, else by reference); others refreshed
    assertTrue(rows.get(0), rows.get(0).endsWith("补打"));
    assertTrue(rows.get(2), rows.get(2).endsWith("签名"));
    ListView list = list(screen);
    for (int i = 0; i < 3; i++) {
      // Trade rows start at adapter position 3, after the header rows, and each row's button must
      // start the SDK's MainActivity.
      list.getAdapter().getView(3 + i, null, list).findViewById(R.id.img_btn_sign).performClick();
      TestHost.started(com.unionpay.client.mpos.sdk.activity.MainActivity.class);
    }

    screen.findViewById(R.id.btnSearch).performClick();
    TestHost.started(AccountHistory.class);
  }
}
