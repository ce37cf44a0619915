/*
 * Tests ActionDispatcher flows from the call through to the result screens. ReaderFixture.signedIn
 * supplies the server, host activity and dispatcher, and setUp also stores the reader as the app's
 * device and sets the params flag, so the first connect loads keys. Each test seeds the server
 * with cards (balances in cents), coupons, tickets, bound cards or trades, and presents a card. It
 * then calls a dispatcher method, launches the MainActivity that call started, and waits for a
 * given screen class or dialog. The checks read server state, reader commands, printed text or
 * toasts; outcome is read only after query calls and printData.
 */
package com.unionpay.client.mpos.sdk.support;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.common.PluginProcessCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.widget.BaseView;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.CouponsQueryView;
import com.unionpay.client.mpos.sdk.widget.ETicketView;
import com.unionpay.client.mpos.sdk.widget.EcashTransferView;
import com.unionpay.client.mpos.sdk.widget.TransferCardManageView;
import com.unionpay.client.mpos.sdk.widget.TradeResultView;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.ServerState;
import com.unionpay.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.unionpay.client.mpos.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK facade's flows, each from its ActionDispatcher call through SwipCardView, TransServer and
 * the later screens, against the reader and server stand-ins (keys loaded on the first connect).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest {

  static final String USER = ReaderFixture.USER;
  static final String POS_SN = ReaderFixture.POS_SN;
  static final String PAN = "6222021234567890128";
  static final String IN_PAN = "6228480012345678";

  private ReaderFixture fixture;
  private StubServer server;
  private ReaderStandIn reader;
  private Activity host;
  private ActionDispatcher dispatcher;
  /** what the caller's callback got: "ok", "cancel" or "error <code> <msg>" */
  private final String[] outcome = new String[1];
  /**
   * Only the latest callback is kept; progress reports through notifyProcess are ignored.
   */
  private final PluginProcessCallback callback = new PluginProcessCallback() {
    @Override
    public void notifyProcess(String process) {
    }

    @Override
    public void onSuccess(Map<String, Object> result) {
      outcome[0] = "ok";
    }

    @Override
    public void onError(int code, String msg) {
      outcome[0] = "error " + code + " " + msg;
    }

    @Override
    public void onCancel() {
      outcome[0] = "cancel";
    }
  };

  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
    server = fixture.server;
    host = fixture.host;
    dispatcher = fixture.dispatcher;
    reader = fixture.startReader();
    // the reader is the app's device; its first connect loads the working keys (term/IMA003)
    PreferenceStore.getInstance().init(host).putString("deviceAddress", ReaderFixture.ADDRESS);
    PreferenceStore.getInstance().putString("deviceName", ReaderFixture.READER);
    TransServer.setParamsUpdateFlag();
  }

  @After
  public void tearDown() {
    // Views live in the BaseViewManager singleton, so they must be cleared here, or the next
    // test's top() would see this test's screens.
    BaseViewManager.getInstance().rmAllViews();
    fixture.stop();
  }

  /** The SDK's screens, once the dispatcher has asked for them. */
  private void openScreens() throws Exception {
    // The started intent is taken off the queue, so a later call waits for the next start; setup
    // runs the activity through its lifecycle to resume.
    await(() -> shadowOf(host).peekNextStartedActivity() != null);
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private static BaseView top() {
    return BaseViewManager.getInstance().getLastView();
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Unlike a bare idleUntil, this fails the test if the condition is not met within 20 seconds.
    assertTrue(TestHost.idleUntil(condition, 20000));
  }

  /** Waits for a dialog whose message holds the text and presses its confirm button. */
  private static void confirmDialog(String message) throws Exception {
    // dialogText is read twice, and the null check guards the second read.
    await(() -> TestHost.dialogText() != null && TestHost.dialogText().contains(message));
    TestHost.confirmDialog();
  }

  @Test
  public void farmerCashWithdrawsFromTheCard() throws Exception {
    // Amounts are twelve-digit cent strings: 000000002000 is 20.00, so the balance goes from
    // 100000 to 98000.
    server.state().addCard(PAN, "123456", 100000);
    reader.presentIcCard(PAN, "01");
    dispatcher.farmerCash("000000002000", callback);
    openScreens();
    await(() -> top() instanceof TradeResultView);
    ServerState.Trade trade = server.state().trades().get(0);
    assertEquals("IMT018", trade.transid);
    assertEquals(100000 - 2000, server.state().card(PAN).balance);
    assertTrue(text(top()).contains("助农取款"));
  }

  @Test
  public void electronicCashIsApprovedOfflineThenUploaded() throws Exception {
    reader.presentIcCard(PAN, "01");
    // A card balance of 5000 covers 1500, so the card approves offline. After the result screen,
    // 0508 reaches the reader and its offline record count falls to 0 once the record has been
    // uploaded to the terminal's offlineTrades.
    reader.setCardBalance(5000);
    dispatcher.electronicCash("000000001500", callback);
    openScreens();
    await(() -> top() instanceof TradeResultView);
    await(() -> reader.getCommands().contains("0508"));
    assertEquals(0, reader.getOfflineRecordCount());
    String tradeTime = server.state().terminal(POS_SN).offlineTrades.get(0).getString("tradeTime");
    // Querying by the uploaded tradeTime ends in ok, and the printed receipt shows 15.00, the 1500
    // cents charged.
    dispatcher.queryTrade(POS_SN, tradeTime, callback);
    await(() -> outcome[0] != null);
    assertEquals("ok", outcome[0]);
    assertTrue(reader.getPrinted().get(0).contains("电子现金消费"));
    assertTrue(reader.getPrinted().get(0).contains("15.00"));
  }

  @Test
  public void electronicCashRefusedWhenTheCardAsksToGoOnline() throws Exception {
    reader.presentIcCard(PAN, "01");
    // A card balance of 1000 is below 1500, so the card asks to go online and the trade is
    // refused: no record is kept and IMT028 is never sent.
    reader.setCardBalance(1000);
    dispatcher.electronicCash("000000001500", callback);
    openScreens();
    confirmDialog("卡片要求联机,交易拒绝");
    assertEquals(0, reader.getOfflineRecordCount());
    assertFalse(server.state().received().contains("trade/IMT028"));
  }

  @Test
  public void eCashBalanceNeedsReaderProgramVersionFive() throws Exception {
    // With app version 010400, the query is refused with a dialog, all views close, and 0503 is
    // never sent.
    reader.setAppVersion("010400");
    reader.presentIcCard(PAN, "01");
    dispatcher.queryECashBalance(callback);
    openScreens();
    confirmDialog("不支持圈存功能");
    await(() -> top() == null);
    assertFalse(reader.getCommands().contains("0503"));
  }

  @Test
  public void eCashBalanceThenLoadThroughTheTransferView() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    reader.presentIcCard(PAN, "01");
    reader.setCardBalance(5000);
    dispatcher.queryECashBalance(callback);
    openScreens();
    await(() -> top() instanceof EcashTransferView);
    // A card balance of 5000 cents is shown as 50.00.
    assertTrue(text(top()).contains("50.00"));
    EditText amount = (EditText) top().findViewById(EcashTransferView.id.et_inputCashNum);
    // 951 is outside the allowed range, so a toast refuses it and the view stays open; 20 is then
    // accepted, 2000 is taken from the account card, and the card balance goes from 50.00 to
    // 70.00.
    amount.setText("951");
    top().findViewById(EcashTransferView.id.btnConfirm).performClick();
    assertEquals("您输入的圈存金额不在可圈存范围内", text(ShadowToast.getLatestToast().getView()));
    assertTrue(top() instanceof EcashTransferView);
    amount.setText("20");
    top().findViewById(EcashTransferView.id.btnConfirm).performClick();
    await(() -> top() instanceof TradeResultView);
    assertEquals("IMT036", server.state().trades().get(0).transid);
    assertEquals(100000 - 2000, server.state().card(PAN).balance);
    assertTrue(text(top()).contains("充值后卡片余额(CASH BALANCE): 70.00"));
    top().findViewById(TradeResultView.id.btnPrint).performClick();
    await(() -> !reader.getPrinted().isEmpty());
  }

  @Test
  public void couponQueryThenPayWithTheCoupon() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    List<JSONObject> coupons = new ArrayList<>();
    // The coupon takes 20.00 off a 160.00 consume (FFA077 is 2000 cents), so 140.00 is paid, 14000
    // is deducted, and the coupon list is empty afterwards.
    coupons.add(new JSONObject().put("FFA045", "C001").put("FFA049", "满100减20")
        .put("TranAmt", "000000010000").put("FFA077", "000000002000"));
    server.state().coupons.put(PAN, coupons);
    reader.presentIcCard(PAN, "01");
    dispatcher.queryCoupons("000000016000", callback);
    openScreens();
    await(() -> top() instanceof CouponsQueryView);
    assertTrue(text(top()).contains("实付金额 140.00 元 消费金额 160.00 元 优惠金额 -20.00 元 满100减20"));
    top().findViewById(CouponsQueryView.id.btnPay).performClick();
    await(() -> top() instanceof TradeResultView);
    assertEquals("IMT031", server.state().trades().get(0).transid);
    assertEquals(100000 - 14000, server.state().card(PAN).balance);
    assertTrue(coupons.isEmpty());
  }

  @Test
  public void eTicketQueryThenConsume() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    List<JSONObject> tickets = new ArrayList<>();
    tickets.add(new JSONObject().put("FFA045", "T001").put("FFA048", "01").put("FFA049", "电影票").put("FFA076", "2"));
    server.state().eTickets.put(PAN, tickets);
    reader.presentIcCard(PAN, "01");
    dispatcher.queryETickets(callback);
    openScreens();
    await(() -> top() instanceof ETicketView);
    ListView list = (ListView) top().findViewById(ETicketView.id.lvTickets);
    // After a ticket is picked and confirmed, the consume is sent as IMT031 and the ticket's
    // FFA076 count goes from 2 to 0.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    top().findViewById(ETicketView.id.btnConfirm).performClick();
    confirmDialog("电影票");
    await(() -> top() instanceof TradeResultView);
    assertEquals("IMT031", server.state().trades().get(0).transid);
    assertEquals(0, tickets.get(0).getInt("FFA076"));
  }

  @Test
  public void transferOverFiveCardsOpensCardManagement() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    server.state().addCard(IN_PAN, "123456", 0);
    List<String> bound = new ArrayList<>();
    // Five cards already bound under USER/021 trigger the over-five dialog and card management.
    // Unbinding the first leaves four, and the retried transfer then succeeds and binds PAN.
    for (int i = 1; i <= 5; i++) {
      bound.add("622202000000000000" + i);
    }
    server.state().boundCards.put(USER + "/021", new java.util.concurrent.CopyOnWriteArrayList<>(bound));
    reader.presentIcCard(PAN, "01");
    dispatcher.transfer(IN_PAN, "000000003000", callback);
    openScreens();
    confirmDialog("超过5张");
    await(() -> top() instanceof TransferCardManageView);
    final ListView list = (ListView) top().findViewById(16777219);
    await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
    list.getAdapter().getView(0, null, list).findViewById(0x1000001).performClick();
    confirmDialog("6222020000000000001");
    await(() -> top() == null && reader.getCommands().contains("0510"));
    assertEquals(4, server.state().boundCards.get(USER + "/021").size());
    reader.presentIcCard(PAN, "01");
    dispatcher.transfer(IN_PAN, "000000003000", callback);
    openScreens();
    await(() -> top() instanceof TradeResultView);
    assertEquals(3000, server.state().card(IN_PAN).balance);
    assertTrue(server.state().boundCards.get(USER + "/021").contains(PAN));
  }

  @Test
  public void aTransferRetriedAfterAReaderErrorShowsTheInCardOnce() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    server.state().addCard(IN_PAN, "123456", 0);
    reader.presentIcCard(PAN, "01");
    // 0304 fails with 0x02 until the failure is cleared, and the flow goes on to a result. The
    // trade text must start with "转入卡" and the in-card's first six digits, so the retry has not
    // repeated that text.
    reader.failWith("0304", 0x02);
    dispatcher.transfer(IN_PAN, "000000003000", callback);
    openScreens();
    await(() -> reader.getCommands().contains("0304"));
    reader.clearFailure();
    await(() -> top() instanceof TradeResultView);
    assertTrue(reader.getTradeText(), reader.getTradeText().startsWith("转入卡" + IN_PAN.substring(0, 6)));
  }

  @Test
  public void gatheringCarriesTheShelfFlag() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    reader.presentIcCard(PAN, "01");
    // The shelf flag "1" is carried into the server's reply. After the order query, printed(0)
    // holds the trade's reference number and printed(1) the custom text.
    dispatcher.gathering("000000001234", callback, "1");
    openScreens();
    await(() -> top() instanceof TradeResultView);
    ServerState.Trade trade = server.state().trades().get(0);
    assertEquals("IMT002", trade.transid);
    assertEquals("1", trade.reply.getString("shelfFlag"));
    assertEquals(100000 - 1234, server.state().card(PAN).balance);
    dispatcher.queryOrder(trade.reply.getString("imRefNo"), callback);
    await(() -> outcome[0] != null);
    assertEquals("ok", outcome[0]);
    outcome[0] = null;
    dispatcher.printData("感谢惠顾", callback);
    await(() -> outcome[0] != null);
    assertEquals("ok", outcome[0]);
    assertTrue(reader.getPrinted().get(0).contains("参考号:" + trade.reply.getString("refNo")));
    assertEquals("感谢惠顾", reader.getPrinted().get(1));
  }

  @Test
  public void gatheringRefusesAnAmountNotOfTwelveDigits() {
    // "12.34" is not twelve digits, so the call stops with a toast and no activity starts.
    dispatcher.gathering("12.34", callback, "1");
    assertEquals("金额格式错误", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test
  public void rechargeThenPayConfirmedAfterALateAnswer() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    server.state().addCard(IN_PAN, "123456", 0);
    Map<String, String> account = server.state().user(USER).merchant;
    reader.presentIcCard(PAN, "01");
    // The recharge of 30000 sets the account's payLimitAt. issuerLate makes the server answer
    // late, yet the pay is still confirmed through IMT013: the in-card receives 20000 and
    // payLimitAt drops to 10000.
    dispatcher.recharge("000000030000");
    openScreens();
    await(() -> top() instanceof TradeResultView);
    final BaseView recharged = top();
    assertEquals("000000030000", account.get("payLimitAt"));
    server.state().issuerLate = true;
    reader.presentIcCard(IN_PAN, "01");
    dispatcher.pay("000000020000", "110101199001011234", "张三", "工资");
    await(() -> top() instanceof TradeResultView && top() != recharged);
    assertTrue(server.state().received().contains("trade/IMT013"));
    assertEquals(20000, server.state().card(IN_PAN).balance);
    assertEquals("000000010000", account.get("payLimitAt"));
    // The result screen shows the payee's name and id number joined by a slash.
    assertTrue(text(top()).contains("张三/110101199001011234"));
  }

  /** A trade the server recorded for the reader stand-in's terminal. */
  private ServerState.Trade recorded(String transid, String appId, String tradeTime, String amount)
      throws Exception {
    // date and Time are cut from the 14-digit tradeTime: characters 4 to 8 give MMdd, and from 8
    // on give HHmmss.
    JSONObject reply = new JSONObject().put("code", "00").put("msg", "交易成功").put("transid", transid)
        .put("AppId", appId).put("posSn", POS_SN).put("tradeTime", tradeTime).put("TranAmt", amount)
        .put("cardNm", "622202*********0128").put("refNo", "120000000001")
        .put("imRefNo", "IM" + tradeTime + "0001").put("date", tradeTime.substring(4, 8))
        .put("Time", tradeTime.substring(8));
    ServerState.Trade trade = server.state().addTrade(transid, appId, POS_SN, tradeTime, USER, reply);
    trade.pan = PAN;
    return trade;
  }

  @Test
  public void revokeAndWalletRevoke() throws Exception {
    server.state().addCard(PAN, "123456", 100000);
    ServerState.Trade sale = recorded("IMT002", "001", "20250101100000", "000000001000");
    ServerState.Trade wallet = recorded("IMT031", "018", "20250101110000", "000000000500");
    reader.presentIcCard(PAN, "01");
    // The sale is found by its tradeTime, and the test waits for both the void on the server and
    // the result screen.
    dispatcher.revokeWithView("000000001000", sale.tradeTime, null, null, callback, null);
    openScreens();
    await(() -> sale.voided && top() instanceof TradeResultView);
    final BaseView revoked = top();
    // The wallet trade is found by the imRefNo that recorded built, so both refunds reach the
    // card: 100000 + 1000 + 500.
    dispatcher.upWalletRevoke("000000000500", null, null, "IM" + wallet.tradeTime + "0001", "018", callback);
    await(() -> top() instanceof TradeResultView && top() != revoked);
    assertTrue(wallet.voided);
    assertEquals(100000 + 1000 + 500, server.state().card(PAN).balance);
    assertTrue(text(top()).contains("银联钱包消费撤销(VOID)"));
  }

  @Test
  public void startTradeQueriesTheTradeAndShowsItsResult() throws Exception {
    recorded("IMT018", "013", "20250101100000", "000000002000");
    Map<String, String> logged = new HashMap<>();
    logged.put("transid", "IMT018");
    logged.put("AppId", "013");
    logged.put("posSn", POS_SN);
    logged.put("tradeTime", "20250101100000");
    logged.put("TranAmt", "000000002000");
    // A logged trade map is enough to start: the server receives the IMT006 query, and the result
    // screen shows 20.00 for 2000 cents.
    dispatcher.startTrade(logged, callback);
    openScreens();
    await(() -> top() instanceof TradeResultView);
    assertTrue(server.state().received().contains("trade/IMT006"));
    assertTrue(text(top()).contains("20.00"));
  }
}
