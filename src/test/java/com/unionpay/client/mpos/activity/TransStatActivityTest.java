/*
 * Test of the trade statistics screen. It places trades for the merchant and for one clerk on the
 * server, this month and last month, then checks the today list, the clerk filter and the monthly
 * history. Rows are compared as the string form of a list of row texts, waiting until they match.
 */
package com.unionpay.client.mpos.activity;

import android.view.View;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.stub.server.ServerState;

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

@RunWith(RobolectricTestRunner.class)
public class TransStatActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    Merchant.signIn(server);
  }

  /**
   * Gives the first day of the previous month at the current time of day, so a trade dated with it
   * falls in last month and never today.
   */
  private static Date lastMonth() {
    Calendar time = Calendar.getInstance();
    time.add(Calendar.MONTH, -1);
    time.set(Calendar.DAY_OF_MONTH, 1);
    return time.getTime();
  }

  /** Waits until the list shows these rows (texts of the visible rows). */
  private static void shows(TransStatActivity screen, int listId, String expected) throws Exception {
    List<String> rows = new ArrayList<>();
    // The rows are rebuilt on each poll. A hidden list, or one without an adapter, counts as "[]".
    boolean shown = TestHost.idleUntil(() -> {
      rows.clear();
      ListView list = (ListView) screen.findViewById(listId);
      if (list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
        rows.addAll(TestHost.rows(list.getAdapter(), list));
      }
      return rows.toString().equals(expected);
    }, 10000);
    // Comparing the texts before the wait flag means a timeout reports what was last shown.
    assertEquals(expected, rows.toString());
    assertTrue(shown);
  }

  @Test
  public void todayAndMonthAreFilteredByClerk() throws Exception {
    ServerState state = server.state();
    state.addClerk(Merchant.PHONE, "13700000001", "张三", "");
    state.addTrade(Merchant.PHONE, "IMT002", "001", "P1", 100, "622202*****0123", new Date());
    state.addTrade("13700000001", "IMT002", "001", "P2", 200, "622202*****0456", new Date());
    state.addTrade("13700000001", "IMT002", "001", "P2", 500, "622202*****0456", lastMonth());
    TransStatActivity screen = Robolectric.buildActivity(TransStatActivity.class).setup().get();
    // Today's total is 100 + 200 cents in 2 trades, shown as 3.00. The 500-cent trade from last
    // month is left out.
    shows(screen, R.id.layout_Listview, "[收款 3.00 元 2 笔]");

    screen.findViewById(R.id.btnUserRegister).performClick();
    shows(screen, R.id.clerkFilterList, "[全部, 张三]");
    ((ListView) screen.findViewById(R.id.clerkFilterList)).performItemClick(null, 1, 1);
    // Position 1 is the clerk, after "全部" at 0. From then on, only the clerk's 200-cent trade is
    // counted.
    assertEquals("张三", TestHost.text(screen, R.id.filter_name));
    shows(screen, R.id.layout_Listview, "[收款 2.00 元 1 笔]");

    screen.findViewById(R.id.history).performClick();
    // The history has one row per month, labelled "yyyy年 MM月", this month first. The clerk filter
    // still holds, so the merchant's 100 cents are missing.
    String month = new java.text.SimpleDateFormat("yyyy年 MM月").format(new Date());
    String before = new java.text.SimpleDateFormat("yyyy年 MM月").format(lastMonth());
    shows(screen, R.id.layout_Listview,
        "[" + month + " 收款 2.00 元 1 笔, " + before + " 收款 5.00 元 1 笔]");
  }
}
