/*
 * Checks the merchant's account screens against a stub server that each test seeds with trades.
 * The today tab lists the current day's trades. The history tab, like AccountHistory on its own,
 * lists one row per month with totals split by trade kind. monthsBack places seeded trades in the
 * current month or an earlier one, and month renders the heading that a month row must start with.
 * rows waits until a list shows exactly the expected number of trade or month rows, and only then
 * do the assertions read them.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;
import com.unionpay.stub.server.ServerState;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** AccountActivity (today and history tabs) and AccountHistory (the months). */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // Every test needs a signed-in merchant before any screen is built, because the trades are
    // seeded under Merchant.PHONE.
    Merchant.signIn(server);
  }

  /** Now, or months back on the 1st. */
  private static Date monthsBack(int months) {
    Calendar time = Calendar.getInstance();
    // With 0 the current time is kept, so the trade lands on today. With 2 the calendar moves back
    // two months and then to day 1, so the trade falls inside that month whatever day today is.
    if (months > 0) {
      time.add(Calendar.MONTH, -months);
      time.set(Calendar.DAY_OF_MONTH, 1);
    }
    return time.getTime();
  }

  private static String month(int back) {
    // The pattern must match how the month rows begin; for example, month(1) is last month's
    // heading, which both tests use as a row prefix.
    return new SimpleDateFormat("yyyy年 MM月").format(monthsBack(back));
  }

  /** The rows of a list once n of them (with text) are shown. */
  private static List<String> rows(Activity screen, int listId, int n) throws Exception {
    List<String> rows = new ArrayList<>();
    boolean shown = TestHost.idleUntil(() -> {
      rows.clear();
      View view = screen.findViewById(listId);
      // A PullToRefreshListView wraps the ListView that holds the adapter, so it is unwrapped
      // first; any other view is cast straight to ListView.
      ListView list = view instanceof PullToRefreshListView
          ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
      if (list != null && list.getAdapter() != null && list.getVisibility() == View.VISIBLE) {
        for (String row : TestHost.rows(list.getAdapter(), list)) {
          // Only rows holding a trade time label or a year mark are counted, which lets both trade
          // rows and month headings through and leaves other rows out.
          if (row.contains("交易时间") || row.contains("年")) {
            rows.add(row);
          }
        }
      }
      // The list is rebuilt on every check and must hold exactly n rows, so any extra row keeps
      // the wait going until the timeout, and the assertion then prints the rows seen.
      return rows.size() == n;
    }, 10000);
    assertTrue(rows.toString(), shown);
    return rows;
  }

  @Test
  public void todayShowsTheDaysTradesAndHistoryTheMonths() throws Exception {
    // One trade of 100 is made today and one of 3000 a month back. The today tab must show only
    // the first, as 1.00元, so amounts are stored in hundredths.
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 100, "622202*****0123", monthsBack(0));
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "P1", 3000, "622202*****0123", monthsBack(1));
    AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
    assertTrue(screen.findViewById(R.id.today).isSelected());
    assertTrue(rows(screen, R.id.refresh_list_view, 1).get(0).contains("交易金额: 1.00元"));
    // The today list is loaded through the IMT015 request, which the stub server records under its
    // path.
    assertTrue(server.state().received().contains("trade/IMT015"));

    screen.findViewById(R.id.history).performClick();
    // Each month with trades gives one row, newest first, so last month follows the current one.
    List<String> months = rows(screen, R.id.layout_Listview, 2);
    assertTrue(months.get(0), months.get(0).startsWith(month(0)));
    assertTrue(months.get(1), months.get(1).startsWith(month(1)));
  }

  @Test
  public void historyShowsEachMonthsTotalsByKind() throws Exception {
    ServerState state = server.state();
    // Last month's two IMT002 trades of 1000 and 2500 add up to the first total, 35.00 over 2
    // trades. The IMT003 trade of 1000 becomes the second total in that row, 10.00 over 1 trade.
    state.addTrade(Merchant.PHONE, "IMT002", "001", "P1", 1000, "622202*****0123", monthsBack(1));
    state.addTrade(Merchant.PHONE, "IMT002", "001", "P1", 2500, "622202*****0123", monthsBack(1));
    state.addTrade(Merchant.PHONE, "IMT003", "004", "P1", 1000, "622202*****0123", monthsBack(1));
    // Two months back, the IMT028 trade of 800 is the only one counted, as 8.00 under its own
    // kind. The 900 trade belongs to another phone number and must not be added.
    state.addTrade(Merchant.PHONE, "IMT028", "020", "P1", 800, "622202*****0123", monthsBack(2));
    state.addTrade("13900000002", "IMT002", "001", "P1", 900, "622202*****0123", monthsBack(2));
    AccountHistory screen = Robolectric.buildActivity(AccountHistory.class).setup().get();
    List<String> months = rows(screen, R.id.layout_Listview, 2);
    assertEquals(month(1) + " 收款 35.00 元 2 笔 撤销 10.00 元 1 笔", months.get(0));
    assertEquals(month(2) + " 电子现金 8.00 元 1 笔", months.get(1));
  }
}
