/*
 * Drives the FNT screens under Robolectric against the stub server inherited from
 * TestHost.WithServer, whose merchant state a test edits before it opens a screen. A test builds a
 * screen, acts on its views, lets the main looper run so fragment commits and server replies land,
 * and then checks what is shown, the latest toast or the next screen started. The pay test goes
 * from the payee form to the amount screen and then into the shared card flow from
 * CheckInActivityTest, whose returned parameters carry the form's entries. Amounts travel as
 * 12-digit cent strings, so "000000050000" shows as 500.00元.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.fragment.FNTDayDetailFragment;
import com.unionpay.client.mpos.fragment.FNTDaySummaryFragment;
import com.unionpay.client.mpos.fragment.FNTMainFragment;
import com.unionpay.client.mpos.fragment.FNTMchntInfoFragment;
import com.unionpay.client.mpos.fragment.SettingFragment;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.DeviceView;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

import static com.unionpay.client.mpos.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FNT screens: tabs, the grid, pay and recharge, the account book. */
@RunWith(RobolectricTestRunner.class)
public class FNTPayActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // Both steps run before every test, so each one starts with a reset reader fixture and a
    // merchant signed in on this test's server.
    ReaderFixture.reset();
    Merchant.signIn(server);
  }

  /**
   * Looks up the fragment now placed in the given container, so a test can tell which tab or page
   * is showing.
   */
  private static Fragment shown(android.support.v4.app.FragmentActivity screen, int container) {
    return screen.getSupportFragmentManager().findFragmentById(container);
  }

  @Test
  public void tabsShowTheirFragments() throws Exception {
    FNTMainActivity main = Robolectric.buildActivity(FNTMainActivity.class).setup().get();
    // Fragment transactions run on the main looper; without idling, the content container could
    // still be empty.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Fragment shop = shown(main, R.id.content);
    // The shop tab's content is also a SettingFragment, so the later check tells the two tabs
    // apart by instance rather than by type.
    assertTrue(shop instanceof SettingFragment);
    RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_host);
    tabs.check(R.id.tab_setting);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(shown(main, R.id.content) instanceof SettingFragment && shown(main, R.id.content) != shop);
    // signed out, the shop tab connects the device instead
    SessionManager.getInstance().setLoggedIn(false);
    tabs.check(R.id.tab_shop);
    Intent next = TestHost.next(DeviceActivity.class);
    assertEquals("connectDevice", next.getStringExtra("stateDevice"));
  }

  @Test
  public void theGridOpensItsScreensAfterLoginAndCheckFlag() throws Exception {
    FNTMainFragment grid = Robolectric.buildActivity(FNTMainFragment.class).setup().get();
    android.widget.GridView cells = (android.widget.GridView) grid.findViewById(R.id.gridView);
    // Five cells in order: pay, recharge, trade details, card management, merchant info; positions
    // 0..4 match the screens array below.
    assertEquals("[我要付款, 我要充值, 交易明细, 银行卡管理, 商户信息]", TestHost.rows(cells.getAdapter(), cells).toString());
    // signed in, but no business opened yet: the merchant is attached first
    cells.performItemClick(null, 0, 0);
    TestHost.next(AttachMchntActivity.class);
    // With the check flag set, position i opens screens[i]; for example, position 1 opens
    // FNTInputAmtActivity.
    SessionManager.getInstance().setCheckFlag(true);
    Class<?>[] screens = {FNTPayActivity.class, FNTInputAmtActivity.class, FNTAccountActivity.class,
        CardManageActivity.class, FNTMchntInfoFragment.class};
    for (int i = 0; i < screens.length; i++) {
      cells.performItemClick(null, i, 0);
      TestHost.next(screens[i]);
    }
    // Once signed out, even the first cell leads to the login screen.
    SessionManager.getInstance().setLoggedIn(false);
    cells.performItemClick(null, 0, 0);
    TestHost.next(LoginActivity.class);
  }

  @Test
  public void payeeFormThenPayAndRechargeThroughTheCardFlow() throws Exception {
    // 000000050000 is 50000 cents, shown below as "500.00元" once the limit layout appears.
    server.state().user(Merchant.PHONE).merchant.put("payLimitAt", "000000050000");
    FNTPayActivity form = Robolectric.buildActivity(FNTPayActivity.class).setup().get();
    assertTrue(TestHost.idleUntil(() -> form.findViewById(R.id.layout_limit).isShown(), 10000));
    assertEquals("500.00元", text(form, R.id.text_limit));
    TextView confirm = (TextView) form.findViewById(R.id.btnUserRegister);
    // The form checks in this order: at least one of name or ID, then an ID length of six, then
    // the payment purpose; each failure only raises a toast.
    confirm.performClick();
    assertEquals("请输入收款人姓名或身份证后6位至少其中一项", ShadowToast.getTextOfLatestToast());
    TestHost.type(form, R.id.fnt_identify, "12345");
    confirm.performClick();
    assertEquals("请输入6位身份证", ShadowToast.getTextOfLatestToast());
    // Six characters ending in X pass the ID check.
    TestHost.type(form, R.id.fnt_identify, "12345X");
    TestHost.type(form, R.id.fnt_name, "张三");
    confirm.performClick();
    assertEquals("请输入付款用途", ShadowToast.getTextOfLatestToast());
    TestHost.type(form, R.id.fnt_pay_purpose, "货款");
    // Every field now passes, so this confirm starts the amount screen opened next.
    confirm.performClick();

    FNTInputAmtActivity amount = TestHost.open(FNTInputAmtActivity.class).get();
    // The amount screen shows a fee of 2.00 per transaction.
    assertEquals("手续费:2.00元/笔", text(amount, R.id.fnt_fee));
    // Keys typed as clear, 0, equals: a zero amount is refused with MESSAGE_23.
    CheckInActivityTest.type(amount, "C0=");
    assertEquals(com.unionpay.client.mpos.constant.UiMessages.MESSAGE_23, ShadowToast.getTextOfLatestToast());
    CheckInActivityTest.type(amount, "C88=");
    // "C88=" enters 88 yuan, which reaches the card flow as 8800 cents padded to 12 digits; the
    // payee entries from the form come in the same parameters.
    Map<String, Object> pay = CheckInActivityTest.cardFlow(amount);
    assertEquals(TransactionType.PAY, pay.get("type"));
    assertEquals("000000008800", pay.get("amount"));
    assertEquals("12345X", pay.get("credenNo"));
    assertEquals("张三", pay.get("holderName"));
    assertEquals("货款", pay.get("PayUse"));

    // Recharge uses the same amount screen, opened with the type extra; typing 100 gives
    // "000000010000".
    FNTInputAmtActivity recharge = Robolectric.buildActivity(FNTInputAmtActivity.class,
        new Intent().putExtra("type", TransactionType.RECHARGE)).setup().get();
    CheckInActivityTest.type(recharge, "C100=");
    Map<String, Object> flow = CheckInActivityTest.cardFlow(recharge);
    assertEquals(TransactionType.RECHARGE, flow.get("type"));
    assertEquals("000000010000", flow.get("amount"));
  }

  @Test
  public void accountBookShowsTheDayAndSearchesItsTrades() throws Exception {
    // The remaining amount asserted below, 300.00, equals this 30000-cent limit and also equals
    // 500.00 minus 200.00 from the two trades.
    server.state().user(Merchant.PHONE).merchant.put("payLimitAt", "000000030000");
    server.state().user(Merchant.PHONE).merchant.put("mchntNm", "农家小店");
    Date now = new Date();
    // These two trades are a minute apart; by the summary and the search below, the 50000 IMT011
    // trade counts as the recharge and the 20000 IMT012 trade as the pay.
    server.state().addTrade(Merchant.PHONE, "IMT011", "007", "SN01", 50000, "622202*********0128", new Date(now.getTime() - 120000));
    server.state().addTrade(Merchant.PHONE, "IMT012", "007", "SN01", 20000, "622848*****5678", new Date(now.getTime() - 60000));
    FNTAccountActivity book = Robolectric.buildActivity(FNTAccountActivity.class).setup().get();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(shown(book, R.id.records_content) instanceof FNTDaySummaryFragment);
    assertTrue(TestHost.idleUntil(() -> book.findViewById(R.id.layout_data).isShown(), 10000));
    // The values read in order: merchant name, recharge count and sum, pay count and sum,
    // remaining amount.
    assertEquals("农家小店 1 500.00 1 200.00 300.00", String.join(" ", text(book, R.id.mchnt_name),
        text(book, R.id.recharge_times), text(book, R.id.recharge_amount), text(book, R.id.pay_times),
        text(book, R.id.pay_amount), text(book, R.id.remain_amount)));

    // The history button swaps the summary for the detail list in the same container.
    book.findViewById(R.id.history).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(shown(book, R.id.records_content) instanceof FNTDayDetailFragment);
    ListView list = ((PullToRefreshListView) book.findViewById(R.id.refresh_list_view)).getRefreshableView();
    // The list loads from the server asynchronously, so the test waits up to 10 s for both trades.
    assertTrue(TestHost.idleUntil(() -> TestHost.rows(list.getAdapter(), list).size() == 2, 10000));

    book.findViewById(R.id.btnSearch).performClick();
    // Confirming an empty search is refused, because either the card's last four digits or an
    // amount is needed.
    book.findViewById(R.id.btn_search_confirm).performClick();
    assertEquals("请输入交易卡号后4位或交易金额至少其中一项", ShadowToast.getTextOfLatestToast());
    TestHost.type(book, R.id.last_4_priacct, "5678");
    book.findViewById(R.id.btn_search_confirm).performClick();
    assertEquals(" 交易卡号后四位:5678", text(book, R.id.tv_search_condition));
    // Only the trade on the card ending 5678, the 200.00 pay, is left.
    assertTrue(TestHost.idleUntil(() -> TestHost.rows(list.getAdapter(), list).size() == 1, 10000));
    assertTrue(TestHost.rows(list.getAdapter(), list).get(0).contains("实时代付 交易结果: 成功 交易金额: 200.00元"));

    // a row's print button connects the reader first: the SDK's device screen
    list.getAdapter().getView(0, null, list).findViewById(R.id.img_btn_sign).performClick();
    TestHost.next(MainActivity.class);
    assertEquals(DeviceView.class, BaseViewManager.getInstance().getConstructingBaseViewInfo().cls);
  }
}
