/*
 * Tests of the void flow. Reverse01Activity takes a card's last four digits on its own keypad, and
 * Reverse02Activity lists that card's trades from the server, pages them and starts the card flow
 * for the chosen void. The helper find drives the first screen and waits for the list to load. tap
 * presses a row's void button, or the row itself when that button is hidden, as on the load-more
 * row. Trades are placed in the server state beforehand, and the flow a void starts is read back
 * with CheckInActivityTest.cardFlow to check its type, amount and original-trade keys.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.ReverseView;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.stub.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Reverse02ActivityTest extends TestHost.WithServer {

  /**
   * A masked card number; its last four digits, 0128, are what the tests type.
   */
  static final String CARD = "622202*********0128";

  @Before
  public void setUp() throws Exception {
    ReaderFixture.reset();
    Merchant.signIn(server);
  }

  /** Reverse01 for that kind of void, the card's last four digits typed and confirmed. */
  private Reverse02Activity find(TransactionType type, String last4) throws Exception {
    // A null type leaves the intent without the extra, and the first test still gets a REVOCATION
    // flow that way.
    Intent intent = new Intent();
    if (type != null) {
      intent.putExtra("type", type);
    }
    Reverse01Activity first = Robolectric.buildActivity(Reverse01Activity.class, intent).setup().get();
    for (char digit : last4.toCharArray()) {
      // Each digit character minus '0' is its index into CheckInActivityTest.KEYS, so '8' picks
      // KEYS[8]. That array must therefore be ordered by digit.
      first.findViewById(CheckInActivityTest.KEYS[digit - '0']).performClick();
    }
    first.findViewById(R.id.btnKBConfirm).performClick();
    Reverse02Activity list = TestHost.open(Reverse02Activity.class).get();
    // The list is ready once its loading view is hidden, which can take up to ten seconds.
    assertTrue(TestHost.idleUntil(() -> !list.findViewById(R.id.loading).isShown(), 10000));
    return list;
  }

  private static ListView rows(Activity list) {
    return (ListView) list.findViewById(R.id.reverse_content);
  }

  /** Taps the row's void button (or the load-more row) and confirms a void. */
  private static void tap(ListView rows, int position, boolean confirm) {
    // getView with no recycled view builds a fresh row for the position, so its buttons can be
    // clicked even if the row would be off screen.
    android.view.View row = rows.getAdapter().getView(position, null, rows);
    android.view.View button = row.findViewById(R.id.img_btn_reverse);
    (button.getVisibility() == android.view.View.VISIBLE ? button : row.findViewById(R.id.logEntry)).performClick();
    if (confirm) {
      TestHost.confirmDialog();
    }
  }

  @Test
  public void aCardsTradesArePagedAndOneIsVoided() throws Exception {
    // Twelve trades on CARD, one minute apart from an hour ago, for 100 to 111 cents. A further
    // trade on another card must not appear in the list.
    long start = System.currentTimeMillis() - 3600000;
    for (int i = 0; i < 12; i++) {
      server.state().addTrade(Merchant.PHONE, "IMT002", "001", "SN01", 100 + i, CARD, new Date(start + i * 60000));
    }
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "SN01", 999, "622848*****5678", new Date(start));
    Reverse02Activity list = find(null, "0128");
    ListView rows = rows(list);
    // ten trades, the latest first, and the row that loads more
    assertEquals(11, rows.getAdapter().getCount());
    // The latest trade comes first: the twelfth, 111 cents, shows as 1.11.
    assertTrue(TestHost.text(rows.getAdapter().getView(0, null, rows)).contains("1.11"));
    // Row 10 is the load-more row. After it, the two older trades are added and the count becomes
    // exactly 12, so the load-more row is gone once nothing is left.
    tap(rows, 10, false);
    assertTrue(TestHost.idleUntil(() -> rows.getAdapter().getCount() == 12, 10000));

    // trades().get(0) is the first trade added, the oldest at 100 cents. It is now the last row,
    // 11.
    ServerState.Trade trade = server.state().trades().get(0);
    tap(rows, 11, true);
    Map<String, Object> flow = CheckInActivityTest.cardFlow(list);
    assertEquals(TransactionType.REVOCATION, flow.get("type"));
    // The amount goes as a twelve-digit string of cents: 100 becomes "000000000100".
    assertEquals("000000000100", flow.get("amount"));
    // The void carries the original trade's time and the reference number from the server's reply
    // to it.
    assertEquals(trade.tradeTime, flow.get("OrgTrKey"));
    assertEquals(trade.reply.getString("imRefNo"), flow.get("imRefNo"));
  }

  @Test
  public void aWalletTradeIsVoidedByTheWalletVoid() throws Exception {
    // A wallet trade (IMT031, app 015) and a card trade on the same card. The wallet void type
    // narrows the list to the wallet trade alone, whose 2000 cents become "000000002000".
    server.state().addTrade(Merchant.PHONE, "IMT031", "015", "SN01", 2000, CARD, new Date());
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "SN01", 3000, CARD, new Date());
    Reverse02Activity list = find(TransactionType.UPWALLETREVOCATION, "0128");
    assertEquals(1, rows(list).getAdapter().getCount());
    tap(rows(list), 0, true);
    Map<String, Object> flow = CheckInActivityTest.cardFlow(list);
    assertEquals(TransactionType.UPWALLETREVOCATION, flow.get("type"));
    assertEquals("000000002000", flow.get("amount"));
    assertEquals("015", flow.get("AppId"));
  }

  @Test
  public void onlyFourDigitsAreTakenAndNoTradesShowEmpty() throws Exception {
    Reverse01Activity first = Robolectric.buildActivity(Reverse01Activity.class).setup().get();
    TextView pan = (TextView) first.findViewById(R.id.editTextPAN);
    // Confirming with three digits gives MESSAGE_37. Keys pressed after the fourth digit are
    // ignored, so 1, 2, 3, 4, 5 leaves "1234".
    for (int key : new int[] {R.id.btnKB1, R.id.btnKB2, R.id.btnKB3, R.id.btnKBConfirm}) {
      first.findViewById(key).performClick();
    }
    assertEquals(UiMessages.MESSAGE_37, ShadowToast.getTextOfLatestToast());
    first.findViewById(R.id.btnKB4).performClick();
    first.findViewById(R.id.btnKB5).performClick();
    assertEquals("1234", pan.getText().toString());
    for (int i = 0; i < 4; i++) {
      first.findViewById(R.id.btnKBDel).performClick();
    }
    // After all four digits are deleted, the field holds this prompt text again.
    assertEquals("请输入卡号后四位", pan.getText().toString());

    Reverse02Activity list = find(null, "9999");
    // No trade ends in 9999, so the empty view is shown.
    assertTrue(list.findViewById(R.id.listEmpty).isShown());
  }

  /** The SDK's own void list (ReverseView) pages a card's trades the same way (IMT009). */
  @Test
  public void sdkReverseViewListsTheCardsTrades() throws Exception {
    server.state().addTrade(Merchant.PHONE, "IMT002", "001", "SN01", 2000, CARD, new Date());
    // ReverseView needs only a plain Activity as host. It is added through BaseViewManager with
    // the last four digits as its input, and the 2000-cent trade must show as 20.00元.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Map<String, Object> in = new HashMap<>();
    in.put(ReverseView.CARD_NUBMER, "0128");
    BaseViewManager.getInstance(host).addView(null, ReverseView.class, -1, in);
    ReaderFixture.openScreens();
    assertTrue(TestHost.idleUntil(() -> TestHost.text(BaseViewManager.getInstance().getLastView())
        .contains("交易金额: 20.00元"), 10000));
  }
}
