/*
 * Checks the screen that shows a card trade's result. The setup adds a trade to the stub server
 * and hands the same reply, plus the trade key and the trade type, to XTradeResultActivity. The
 * sign helper goes out to SignatureActivity, draws one vertical stroke, confirms, and feeds the
 * returned intent back to the screen by hand. The tests then check three things: that the
 * signature picture is uploaded onto the server's trade, that Back is refused before signing, and
 * which main screen finishing leads to.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.signature.SignatureActivity;
import com.unionpay.stub.server.ServerState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result of a card trade (收款 12.34), signed on SignatureActivity and uploaded (IMT004). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XTradeResultActivityTest {

  /**
   * Holds the stub server and the signed-in session, plus the reader once connect has run; it is
   * stopped after each test.
   */
  private ReaderFixture fixture;
  private ServerState.Trade trade;
  private XTradeResultActivity screen;

  /** A trade the server made, and the result screen as SwipeCardActivity opens it. */
  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
    // TranAmt is twelve digits in cents, so 000000001234 is shown as 12.34.
    JSONObject reply = new JSONObject().put("transid", "IMT002").put("TranAmt", "000000001234")
        .put("mchntNm", "银联测试商户").put("mchntCode", "898310048990001").put("termId", "10000001")
        .put("cardNm", "622202*********0128").put("refNo", "120000000001")
        .put("imRefNo", "20250101120000000001").put("date", "0101").put("Time", "120000");
    // The same trade key is put into OrgTrKey below, which ties the screen's signature upload to
    // this server trade.
    trade = fixture.server.state().addTrade("IMT002", "001", ReaderFixture.POS_SN, "20250101120000",
        ReaderFixture.USER, reply);
    HashMap<String, String> result = new HashMap<>();
    // Copies every reply field as a string, because result_datas is passed as a String-to-String
    // HashMap.
    for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
      String key = keys.next();
      result.put(key, reply.getString(key));
    }
    result.put("OrgTrKey", "20250101120000");
    result.put("transType", "收款");
    // GATHERING together with transType 收款 selects the collection result.
    Intent intent = new Intent().putExtra("type", TransactionType.GATHERING).putExtra("result_datas", result);
    screen = Robolectric.buildActivity(XTradeResultActivity.class, intent).setup().get();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private String text(int id) {
    return TestHost.text(screen, id);
  }

  /** Taps 签名, signs with one stroke and confirms; the signature comes back to the screen. */
  private void sign() throws Exception {
    screen.findViewById(R.id.sign_button).performClick();
    Intent toSign = TestHost.next(SignatureActivity.class);
    assertEquals("120000000001", toSign.getStringExtra("refNo"));
    SignatureActivity signing = Robolectric.buildActivity(SignatureActivity.class, toSign).setup().get();
    ViewGroup layout = (ViewGroup) signing.findViewById(R.id.layout);
    View pad = layout.getChildAt(layout.getChildCount() - 1);
    int width = pad.getLayoutParams().width;
    // Half the pad's layout width keeps the stroke inside the pad.
    int x = width / 2;
    long t = SystemClock.uptimeMillis();
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
    // One ACTION_MOVE per pixel down the pad's layout height draws a single vertical line; every
    // event shares the time t.
    for (int y = 1; y < pad.getLayoutParams().height; y++) {
      pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
    signing.findViewById(R.id.confirm).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
    // Robolectric does not carry a result from one activity back to another, so the signing result
    // is handed to the screen explicitly.
    shadowOf(screen).receiveResult(toSign, Activity.RESULT_OK, shadowOf(signing).getResultIntent());
  }

  @Test
  public void signedResultIsUploadedAsJbigThenMainOpens() throws Exception {
    assertEquals("connect", "ok", fixture.connect());
    assertEquals("银联测试商户", text(R.id.h9_result_mchnt_name));
    assertEquals("12.34", text(R.id.h9_result_amount));
    assertEquals("20250101120000000001", text(R.id.h9_result_voucher_no));
    sign();
    // Once a signature is returned, the sign button is hidden.
    assertEquals(View.GONE, screen.findViewById(R.id.sign_button).getVisibility());
    screen.findViewById(R.id.btn_finish).performClick();
    Intent main = TestHost.next(MainActivity.class);
    assertTrue(screen.isFinishing());

    // The upload finishes only after the screen does, so the test waits up to 15 s for the server
    // to store the picture.
    assertTrue(TestHost.idleUntil(() -> trade.signPic != null, 15000));
    ByteBuffer bie = ByteBuffer.wrap(trade.signPic);
    // In the JBIG header the big-endian ints at offsets 4 and 8 are the width and height, here 300
    // by 100.
    assertEquals("300x100", bie.getInt(4) + "x" + bie.getInt(8));
  }

  @Test
  public void backIsRefusedUntilSignedAndAnFntMerchantReturnsToItsMain() throws Exception {
    // onKeyDown returning true means Back was consumed; the screen shows a toast asking for a
    // signature and stays open.
    assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("请签名确认该交易", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());

    // With the fnt flag set in the session, finishing goes to FNTMainActivity instead of
    // MainActivity.
    SessionManager.getInstance().put("g_fnt_flag", true);
    sign();
    screen.findViewById(R.id.btn_finish).performClick();
    TestHost.next(FNTMainActivity.class);
  }
}
