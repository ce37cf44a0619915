/*
 * Tests of a card payment of 12.34 started from SwipeCardActivity, with a simulated reader from
 * ReaderFixture and the test server. setUp signs in, starts the reader, places a card with a
 * balance of 100000 on the server and removes any remembered reader address. Each test therefore
 * either goes through DeviceActivity to pick the reader or calls remembered first. The tests
 * present a card to the reader, build the screen with swipe, follow the screens it starts, and
 * check the server's trades, the card balance and the requests received.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A card trade (收款 12.34) from SwipeCardActivity, through TradeQuery, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardActivityTest {

  /**
   * The card and PIN registered on the server. The reader presents PAN, and a reader PIN other
   * than this one gives the wrong-PIN answer.
   */
  private static final String PAN = "6222021234567890128";
  private static final String PIN = "123456";

  private ReaderFixture fixture;
  /**
   * The fixture server's state, read after each trade for stored trades, card balances and
   * received requests.
   */
  private ServerState state;

  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
    fixture.startReader();
    state = fixture.server.state();
    state.addCard(PAN, PIN, 100000);
    // init binds the store to the application before the remove. Without deviceAddress, the first
    // trade has to set up the reader.
    PreferenceStore.getInstance().init(RuntimeEnvironment.getApplication()).remove("deviceAddress");
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private static SwipeCardActivity swipe() {
    // The amount is twelve-digit cents: "000000001234" is the 12.34 checked on screen.
    Intent intent = new Intent().putExtra("type", TransactionType.GATHERING).putExtra("amount", "000000001234");
    return Robolectric.buildActivity(SwipeCardActivity.class, intent).setup().get();
  }

  /** The reader the app remembers from an earlier set-up. */
  private static void remembered() {
    PreferenceStore.getInstance().putString("deviceAddress", ReaderFixture.ADDRESS);
    PreferenceStore.getInstance().putString("deviceName", ReaderFixture.READER);
    TransServer.setParamsUpdateFlag();
  }

  /** No reader yet (103): DeviceActivity sets it up and returns RESULT_OK, then the trade runs. */
  @Test
  public void firstTradeSetsUpTheReaderThenOpensTheResult() throws Exception {
    fixture.reader.presentIcCard(PAN, "01");
    SwipeCardActivity screen = swipe();
    assertEquals("12.34", TestHost.text(screen, R.id.textview_amount));
    Intent toDevice = TestHost.next(DeviceActivity.class);
    // With no saved reader, the swipe screen starts DeviceActivity with stateDevice "swipe".
    assertEquals("swipe", toDevice.getStringExtra("stateDevice"));
    DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, toDevice).setup().get();
    DeviceActivityTest.choose(device);
    assertTrue(TestHost.idleUntil(device::isFinishing, 60000));
    assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
    // Robolectric does not hand the device screen's result back on its own, so the test delivers
    // RESULT_OK to the swipe screen, which then runs the trade.
    shadowOf(screen).receiveResult(toDevice, Activity.RESULT_OK, null);

    HashMap<?, ?> result = (HashMap<?, ?>) TestHost.next(XTradeResultActivity.class).getSerializableExtra("result_datas");
    ServerState.Trade trade = state.trades().get(0);
    assertEquals("IMT002", trade.transid);
    // 1234 cents taken from 100000 leaves 98766.
    assertEquals(100000 - 1234, state.card(PAN).balance);
    assertEquals(trade.reply.getString("imRefNo"), result.get("imRefNo"));
    assertEquals("000000001234", result.get("TranAmt"));
    assertTrue(screen.isFinishing());
  }

  /** The issuer script fails on the card (110): ResultQueryActivity asks the server again (IMT006). */
  @Test
  public void aFailedIssuerScriptOpensTheResultQueryWhichAsksAgain() throws Exception {
    remembered();
    fixture.reader.presentIcCard(PAN, "01");
    fixture.reader.failWith("0506", 0x05);
    swipe();
    Intent toQuery = TestHost.next(ResultQueryActivity.class);
    // The failure is cleared before the query screen runs, so the query itself does not meet it.
    fixture.reader.clearFailure();
    ResultQueryActivity query = Robolectric.buildActivity(ResultQueryActivity.class, toQuery).setup().get();
    query.findViewById(R.id.button_banlance_result).performClick();
    HashMap<?, ?> result = (HashMap<?, ?>) TestHost.next(XTradeResultActivity.class).getSerializableExtra("result_datas");
    // Only one trade is stored and the balance drops once: the query asks the server about the
    // existing trade rather than paying again.
    assertEquals(1, state.trades().size());
    assertTrue(state.received().contains("trade/IMT006"));
    assertEquals(state.trades().get(0).reply.getString("refNo"), result.get("refNo"));
    assertEquals(100000 - 1234, state.card(PAN).balance);
  }

  @Test
  public void aWrongPinOpensShowErrorWithTheServersAnswer() throws Exception {
    remembered();
    fixture.reader.presentMagneticCard(PAN);
    // The reader's PIN differs from the card's 123456. The error screen shows the server's code
    // and message, and no trade is stored.
    fixture.reader.setPin("654321");
    swipe();
    Intent error = TestHost.next(ShowErrorActivity.class);
    assertEquals("55,密码错误", error.getStringExtra("ERR_MSG"));
    assertTrue(state.trades().isEmpty());
  }

  /**
   * The firmware check (105, which TradeQuery sends on TransServer's 1004/1005; posted here):
   * IMA008 offers new firmware, it is downloaded and loaded into the reader, then the trade runs.
   */
  @Test
  public void aReaderNeedingNewFirmwareIsUpdatedBeforeTheTrade() throws Exception {
    // A Random with a fixed seed gives the same 4000 bytes on every run. The server offers them as
    // firmware FW9.9.
    byte[] image = new byte[4000];
    new Random(5).nextBytes(image);
    state.firmware = image;
    state.firmwareVersion = "FW9.9";
    fixture.reader.presentIcCard(PAN, "01");
    SwipeCardActivity screen = swipe();
    DeviceActivity device = TestHost.open(DeviceActivity.class).get();
    DeviceActivityTest.choose(device);
    assertTrue(TestHost.idleUntil(device::isFinishing, 60000));

    // Message 105 is posted straight to the screen's handler with the session's posSn. The trade
    // then reaches the result screen, and the reader must hold exactly the offered bytes.
    screen.handler.obtainMessage(105, SessionManager.getInstance().getString("posSn")).sendToTarget();
    TestHost.next(XTradeResultActivity.class);
    assertTrue(state.received().contains("term/IMA008"));
    assertArrayEquals(image, fixture.reader.getFirmware());
    assertEquals("IMT002", state.trades().get(0).transid);
  }
}
