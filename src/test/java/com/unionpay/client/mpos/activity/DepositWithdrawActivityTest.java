/*
 * Checks withdrawing the day's takings to the merchant's settlement account. It covers the
 * available amount, the fee quote, the SMS code, the confirmation dialog and the result screen,
 * including a result whose answer timed out and is then looked up. setUp gives the signed-in
 * merchant an account number and one 500.00 trade today. open waits for the form to load, and
 * withdraw runs the full sequence up to the confirmed commit. The last test opens the day's
 * withdrawal list and pulls it down to refresh.
 */
package com.unionpay.client.mpos.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static com.unionpay.client.mpos.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DepositWithdrawActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    Merchant.signIn(server);
    // This account number is what the card spinner must show, by its last four digits, 0128.
    server.state().user(Merchant.PHONE).merchant.put("acctNo", "6222021234567890128");
    // the day's takings: 500.00
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "SN01", 50000, "622848*****5678", new Date());
  }

  private DepositWithdrawActivity open() throws Exception {
    DepositWithdrawActivity screen = Robolectric.buildActivity(DepositWithdrawActivity.class).setup().get();
    // The form is ready once the available amount is filled in and the latest dialog is no longer
    // showing.
    assertTrue(TestHost.idleUntil(() -> !text(screen, R.id.tv_show_available_amount).isEmpty()
        && !ShadowDialog.getLatestDialog().isShowing(), 10000));
    return screen;
  }

  /** The amount and its fee, the SMS code the server sent, the commit confirmed. */
  private void withdraw(DepositWithdrawActivity screen, String amount, String expectedFee) throws Exception {
    // Order matters here: the fee is fetched before the SMS code and the commit, and the limits
    // test shows that a commit without a fee quote is refused.
    TestHost.type(screen, R.id.et_inputDrawNum, amount);
    screen.findViewById(R.id.bt_confirmDrawInfo).performClick();
    // The fee is shown with a leading space and a 元 suffix; for example, an expectedFee of 2.00
    // gives " 2.00元".
    assertTrue(TestHost.idleUntil(() -> text(screen, R.id.tv_commission).equals(" " + expectedFee + "元"), 10000));
    screen.findViewById(R.id.btnReq4SMS).performClick();
    // Waits for both the sent toast and the server's stored code, because the next line reads the
    // code from the server.
    assertTrue(TestHost.idleUntil(() -> UiMessages.MESSAGE_13.equals(ShadowToast.getTextOfLatestToast())
        && server.state().smsCodes.get(Merchant.PHONE) != null, 10000));
    TestHost.type(screen, R.id.et_checkNum, server.state().smsCodes.get(Merchant.PHONE).code);
    screen.findViewById(R.id.btn_commit).performClick();
    // The amount is typed with no decimals, so 100 appears as 100.00 in the confirmation text.
    assertEquals("确定提现" + amount + ".00元，手续费" + expectedFee + "元？", TestHost.dialogText());
    TestHost.confirmDialog();
  }

  @Test
  public void aWithdrawalWithItsFeeAndSmsCodeShowsItsResult() throws Exception {
    DepositWithdrawActivity screen = open();
    assertEquals("500.00", text(screen, R.id.tv_show_available_amount));
    assertEquals("实时到账 尾号0128", ((Spinner) screen.findViewById(R.id.sp_card_list)).getSelectedItem());
    // Withdraws 100 of the 500.00 available, with a fee of 2.00.
    withdraw(screen, "100", "2.00");
    assertTrue(TestHost.idleUntil(screen::isFinishing, 10000));
    DepositTransferActivity result = TestHost.open(DepositTransferActivity.class).get();
    assertEquals("提现金额:100.00元\n收款账户" + com.unionpay.client.mpos.util.StringUtils
        .formatAccountNumber("6222021234567890128") + "\n手续费:2.00元\n", text(result, R.id.txt_transfer_information));
    assertEquals("预计2小时内到账", text(result, R.id.txt_return));
    // Exactly one withdrawal reached the server.
    assertEquals(1, server.state().withdrawals.size());
  }

  @Test
  public void aWithdrawalWhoseAnswerTimedOutIsLookedUp() throws Exception {
    DepositWithdrawActivity screen = open();
    withdraw(screen, "100", "2.00");
    // the server took it, the answer is lost: the screen's timeout
    assertTrue(waitFor(() -> server.state().withdrawals.size() == 1));
    // Calling the screen's timeout handler directly opens the result screen in its timed-out
    // state, and its check button then looks up the withdrawal again.
    screen.timeoutResponse(35);
    DepositTransferActivity result = TestHost.open(DepositTransferActivity.class).get();
    assertEquals("应答超时", text(result, R.id.txt_return));
    result.findViewById(R.id.btn_check_result).performClick();
    assertTrue(TestHost.idleUntil(() -> text(result, R.id.txt_transfer_information).startsWith("提现金额:100.00元"), 10000));
  }

  private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    // Checks at most 500 times, 20 ms apart (about 10 seconds), then returns the result of one
    // last check.
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(20);
    }
    return condition.call();
  }

  @Test
  public void withdrawalsAreRefusedOverTheLimitAndWithAWrongCode() throws Exception {
    DepositWithdrawActivity screen = open();
    // 500.01 is one hundredth over the 500.00 available, so it is refused on the phone.
    TestHost.type(screen, R.id.et_inputDrawNum, "500.01");
    screen.findViewById(R.id.bt_confirmDrawInfo).performClick();
    assertEquals("对不起，您的提现额度不足", ShadowToast.getTextOfLatestToast());
    TestHost.type(screen, R.id.et_inputDrawNum, "100");
    // A commit with no SMS code is refused first; a commit with a code but no fee quote gets a
    // different refusal.
    screen.findViewById(R.id.btn_commit).performClick();
    assertEquals(UiMessages.MESSAGE_11, ShadowToast.getTextOfLatestToast());
    TestHost.type(screen, R.id.et_checkNum, "000000");
    screen.findViewById(R.id.btn_commit).performClick();
    assertEquals("请先获取手续费", ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.bt_confirmDrawInfo).performClick();
    assertTrue(TestHost.idleUntil(() -> !text(screen, R.id.tv_commission).isEmpty(), 10000));
    // With a fee quote but a code the server never sent, the confirmed commit is rejected by the
    // server, and no withdrawal is stored.
    screen.findViewById(R.id.btn_commit).performClick();
    TestHost.confirmDialog();
    TestHost.awaitDialog("04,验证码错误", 10000);
    assertEquals(0, server.state().withdrawals.size());

    // no settlement account: no way to withdraw
    server.state().user(Merchant.PHONE).merchant.remove("acctNo");
    // Without acctNo there is no withdrawal method to choose, so asking for a fee is refused.
    DepositWithdrawActivity none = open();
    TestHost.type(none, R.id.et_inputDrawNum, "100");
    none.findViewById(R.id.bt_confirmDrawInfo).performClick();
    assertEquals("请选择提现方式", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theDaysWithdrawalsArePulledToRefresh() throws Exception {
    DepositWithdrawActivity screen = open();
    withdraw(screen, "100", "2.00");
    assertTrue(TestHost.idleUntil(screen::isFinishing, 10000));
    // The btnUserRegister view on this form opens the day's withdrawal list.
    screen.findViewById(R.id.btnUserRegister).performClick();
    DepositTodayListActivity list = TestHost.open(DepositTodayListActivity.class).get();
    PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.todaylist);
    ListView rows = pull.getRefreshableView();
    assertTrue(TestHost.idleUntil(() -> rows.getAdapter().getCount() == 1, 10000));
    assertTrue(TestHost.text(rows.getAdapter().getView(0, null, rows)).contains("申请已提交"));
    // drawn again (scrolling), the row reads the same
    assertEquals(TestHost.text(rows.getAdapter().getView(0, null, rows)),
        TestHost.text(rows.getAdapter().getView(0, null, rows)));

    // A second withdrawal is made while the list already shows one row, and it only appears after
    // the pull below.
    DepositWithdrawActivity again = open();
    withdraw(again, "50", "2.00");
    assertTrue(TestHost.idleUntil(again::isFinishing, 10000));
    long t = SystemClock.uptimeMillis();
    // A downward drag: press at y 0, move through 50, 150 and 300 to 400 in 20 ms steps, then
    // release at 400 after 200 ms, all at x 100.
    float[] ys = {0, 50, 150, 300, 400};
    for (int i = 0; i < ys.length; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
      pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
    }
    pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    // The refresh loads the list again, which now shows both withdrawals.
    assertTrue(TestHost.idleUntil(() -> rows.getAdapter().getCount() == 2, 10000));
  }
}
