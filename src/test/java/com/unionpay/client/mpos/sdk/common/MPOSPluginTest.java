/*
 * Runs plugin trades end to end on a TradeFixture, whose server already holds PAN with PIN 123456
 * and a balance of 100000 in cents. A test presents a chip, swiped or contactless card on the
 * reader, starts a plugin call, opens the SDK screen and waits for TradeResultView. It then checks
 * the server's recorded trade, the card balance, the reader's commands and the fields on screen.
 * Most tests close by printing and tapping 完成, which ends the call with 00. Bad input is refused
 * synchronously, without a screen.
 */
package com.unionpay.client.mpos.sdk.common;

import android.widget.TextView;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.TradeFixture;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.widget.TradeResultView;
import com.unionpay.stub.server.ServerState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.unionpay.client.mpos.sdk.TradeFixture.ORDER;
import static com.unionpay.client.mpos.sdk.TradeFixture.PAN;
import static com.unionpay.client.mpos.sdk.TradeFixture.showing;
import static com.unionpay.client.mpos.sdk.TradeFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new fixture, so the server's trade list starts empty and trades().get(0) is the
 * test's own trade.
 */
@RunWith(RobolectricTestRunner.class)
public class MPOSPluginTest {

  private TradeFixture f;

  @Before
  public void setUp() throws Exception {
    f = new TradeFixture();
  }

  @After
  public void tearDown() {
    f.stop();
  }

  /**
   * Reads the text of a view on the topmost SDK view, where the result fields are shown.
   */
  private static String text(int id) {
    return ((TextView) top().findViewById(id)).getText().toString();
  }

  @Test
  public void initializeReportsTheServersRefusal() throws Exception {
    // The merchant id is registered to a different package and signature pair, so initializing
    // this app's package under it is refused with code 03.
    f.server.state().merchantApps.put("898100012340002", "com.example.other/3082B2");
    f.plugin.initialize("com.example.shop", "3082A1", "898100012340002", f.callback);
    assertEquals("03 应用未在该商户登记", f.await(10000));
  }

  @Test
  public void consumeWithChipCard() throws Exception {
    f.reader.presentIcCard(PAN, "01");
    f.plugin.startConsume("12.34", ORDER, f.callback);
    f.open(() -> showing(TradeResultView.class));
    ServerState.Trade trade = f.server.state().trades().get(0);
    assertEquals("IMT002", trade.transid);
    assertEquals(ORDER, trade.reply.getString("transOrdId"));
    // Balances are in cents: a 12.34 consume takes 1234, leaving 100000 - 1234 = 98766.
    assertEquals(100000 - 1234, f.server.state().card(PAN).balance);
    assertTrue(f.reader.getCommands().containsAll(java.util.Arrays.asList("0503", "0204", "0506")));
    assertEquals("12.34", text(TradeResultView.id.tvAmount));
    assertEquals(trade.reply.getString("refNo"), text(TradeResultView.id.tvRefNo));
    // Batch number and voucher number are compared joined together, so both fields must match
    // TermBt followed by TermSsn.
    assertEquals(trade.reply.getString("TermBt") + trade.reply.getString("TermSsn"),
        text(TradeResultView.id.tvBatNo) + text(TradeResultView.id.tvVoucherNo));
    f.printAndFinish();
    assertEquals("00 ", f.await(5000));
  }

  @Test
  public void swipedConsumeRefusesABadOrderIdAndAWrongPinThenCharges() throws Exception {
    // An order id one character shorter than ORDER is refused at once with code 05, so result is
    // read without await.
    f.plugin.startConsume("12.34", ORDER.substring(1), f.callback);
    assertEquals("05 订单号非法或为空", f.result);
    f.result = null;
    f.reader.presentMagneticCard(PAN);
    // The reader enters 654321 against the card's 123456, so the flow stops at the 55 dialog after
    // 0306 and 0404 with no trade recorded, and confirming the dialog ends the call with 01.
    f.reader.setPin("654321");
    f.plugin.startConsume("12.34", ORDER, f.callback);
    f.open(() -> "55:密码错误".equals(TestHost.dialogText()));
    assertTrue(f.reader.getCommands().containsAll(java.util.Arrays.asList("0306", "0404")));
    assertTrue(f.server.state().trades().isEmpty());
    TestHost.confirmDialog();
    assertEquals("01 ", f.await(5000));
    f.result = null;
    // The second consume starts only after 0510 has reached the reader, which in these tests
    // follows the end of a flow.
    assertTrue(TestHost.idleUntil(() -> f.reader.getCommands().contains("0510"), 5000));
    f.reader.presentMagneticCard(PAN);
    f.reader.setPin(TradeFixture.PIN);
    f.plugin.startConsume("23.45", ORDER, f.callback);
    f.open(() -> showing(TradeResultView.class));
    assertEquals("23.45", text(TradeResultView.id.tvAmount));
    // The refused attempt took nothing, so only 2345 is deducted.
    assertEquals(100000 - 2345, f.server.state().card(PAN).balance);
  }

  @Test
  public void revokeWithSwipedCard() throws Exception {
    // A consume is seeded on the server so the revocation can find it by ORDER; the swiped card
    // and correct PIN then void it and refund 1234.
    ServerState.Trade consume = f.server.state().addTrade("IMT002", "001", ReaderFixture.POS_SN,
        "20250101120000", null, new JSONObject().put("transOrdId", ORDER).put("TranAmt", "000000001234")
            .put("cardNm", "622202*********0128").put("TermBt", "000001").put("TermSsn", "000007"));
    f.reader.presentMagneticCard(PAN);
    f.reader.setPin(TradeFixture.PIN);
    f.plugin.startRevocation(ORDER, "12.34", f.callback);
    f.open(() -> showing(TradeResultView.class));
    assertTrue(consume.voided);
    assertEquals(100000 + 1234, f.server.state().card(PAN).balance);
    // The original trade's TermSsn is shown as the original voucher number.
    assertEquals("000007", text(TradeResultView.id.tvOrigVoucherNo));
    f.printAndFinish();
    assertTrue(f.reader.getPrinted().get(0).contains("消费撤销"));
    assertEquals("00 ", f.await(5000));
  }

  @Test
  public void balanceIsShownOnTheReader() throws Exception {
    // The balance, 100000 cents, appears on the reader's display as 1000.00元, and 0506, which the
    // chip consume sends, is never sent here.
    f.reader.presentContactlessCard(PAN, "01");
    f.plugin.startBalance(f.callback);
    MainActivity screen = f.open(() -> showing(TradeResultView.class) && !f.reader.getDisplayed().isEmpty());
    assertTrue(f.reader.getDisplayed().contains("1000.00元"));
    assertFalse(f.reader.getCommands().contains("0506"));
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    assertEquals("00 ", f.await(5000));
    assertTrue(TestHost.idleUntil(() -> f.reader.getCommands().contains("0510"), 5000));
  }

  @Test
  public void orderQueryShowsTheTradeOrTheServersAnswer() throws Exception {
    ServerState.Trade consume = f.server.state().addTrade("IMT002", "001", ReaderFixture.POS_SN,
        "20250101120000", null, new JSONObject().put("code", "00").put("transid", "IMT002")
            .put("posSn", ReaderFixture.POS_SN).put("transOrdId", ORDER).put("TranAmt", "000000001234")
            .put("refNo", "120000000007")
            .put("imRefNo", "20250101120000000007").put("cardNm", "622202*********0128")
            .put("mchntNm", "银联测试商户").put("date", "0101").put("Time", "120000"));
    // The seeded trade carries a signature image, here 20 zero bytes.
    consume.signPic = new byte[20];
    // "Sale" matches the seeded IMT002 consume. This call opens two activities: the device screen
    // for choosing the reader, then a second start that is awaited before open launches it.
    f.plugin.startOrdQuery(ORDER, "12.34", "Sale", f.callback);
    ReaderFixture.choose(ReaderFixture.openScreens(), ReaderFixture.READER);
    assertTrue(TestHost.idleUntil(() -> shadowOf(f.host).peekNextStartedActivity() != null, 30000));
    f.open(() -> showing(TradeResultView.class));
    assertEquals("120000000007", text(TradeResultView.id.tvRefNo));
    f.printAndFinish();
    assertEquals("00 ", f.await(5000));
    f.result = null;
    // Querying the same order as "Void" finds no matching trade and reports code 25.
    f.plugin.startOrdQuery(ORDER, "12.34", "Void", f.callback);
    assertEquals("25 原交易不存在", f.await(10000));
  }
}
