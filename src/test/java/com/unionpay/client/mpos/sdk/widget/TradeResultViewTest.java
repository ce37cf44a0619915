package com.unionpay.client.mpos.sdk.widget;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.SignDataHelper;
import com.unionpay.client.mpos.sdk.TradeFixture;
import com.unionpay.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

import static com.unionpay.client.mpos.sdk.TradeFixture.ORDER;
import static com.unionpay.client.mpos.sdk.TradeFixture.PAN;
import static com.unionpay.client.mpos.sdk.TradeFixture.click;
import static com.unionpay.client.mpos.sdk.TradeFixture.showing;
import static com.unionpay.client.mpos.sdk.TradeFixture.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The result screen: signing, the JBIG upload, stored uploads sent again; a lost answer queried again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeResultViewTest {

  private TradeFixture f;

  @Before
  public void setUp() throws Exception {
    f = new TradeFixture();
    f.reader.presentIcCard(PAN, "01");
  }

  @After
  public void tearDown() {
    f.stop();
  }

  private ServerState.Trade consume() throws Exception {
    f.plugin.startConsume("12.34", ORDER, f.callback);
    f.open(() -> showing(TradeResultView.class));
    return f.server.state().trades().get(0);
  }

  /** Opens the signature page and draws a stroke through its background text, then saves. */
  private void sign() throws Exception {
    click(TradeResultView.id.btnSign);
    assertTrue(showing(SignatureView.class));
    // The drawing surface is the first child of layoutDraw; its layout width and height, not a
    // measured size, bound the stroke.
    View pad = ((ViewGroup) top().findViewById(SignatureView.id.layoutDraw)).getChildAt(0);
    int width = pad.getLayoutParams().width;
    int x = width / 2;
    long t = SystemClock.uptimeMillis();
    // One DOWN at the top of the middle column, a MOVE for every row down to height minus one,
    // then UP, so the stroke crosses the pad's whole height.
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
    for (int y = 1; y < pad.getLayoutParams().height; y++) {
      pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
    }
    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0, 0));
    click(SignatureView.id.btnConfirm);
  }

  /** Width and height in the JBIG header (BIE: DL D P -, XD, YD, ...). */
  private static String jbigSize(byte[] bie) {
    ByteBuffer header = ByteBuffer.wrap(bie);
    // ByteBuffer reads big-endian by default, so the ints at offsets 4 and 8 are XD and YD; a 300
    // by 100 image gives "300x100".
    return header.getInt(4) + "x" + header.getInt(8);
  }

  @Test
  public void signatureIsUploadedAsJbig() throws Exception {
    ServerState.Trade trade = consume();
    sign();
    // The wait ends once the result screen is back and its right title button is visible; only
    // then are the upload checked and the button pressed.
    assertTrue(TestHost.idleUntil(() -> showing(TradeResultView.class)
        && top().findViewById(BaseView.id.btnTitleRight).getVisibility() == View.VISIBLE, 15000));
    assertEquals("300x100", jbigSize(trade.signPic));
    click(BaseView.id.btnTitleRight);
    assertEquals("00 ", f.await(5000));
  }

  @Test
  public void aSignatureThatFailedToUploadIsSentAgain() throws Exception {
    ServerState.Trade trade = consume();
    int port = f.server.getPort();
    // With the server stopped, the upload after signing fails and the signature is kept in
    // SignDataHelper; restarting on the same port lets the stored copy reach it.
    f.server.stop();
    sign();
    SignDataHelper store = SignDataHelper.getInstance(RuntimeEnvironment.getApplication());
    assertTrue(TestHost.idleUntil(() -> store.queryAll().getCount() == 1, 15000));
    f.server.start(port);
    // After printAndFinish, the wait ends when the server holds the image and the store has no
    // rows left.
    f.printAndFinish();
    assertTrue(TestHost.idleUntil(() -> trade.signPic != null && store.queryAll().getCount() == 0, 10000));
    assertEquals("300x100", jbigSize(trade.signPic));
    assertEquals("00 ", f.await(5000));
    // Over a 3-second wait, the number of trade/IMT004 requests received must never exceed one.
    assertFalse(TestHost.idleUntil(() ->
        f.server.state().received().stream().filter("trade/IMT004"::equals).count() > 1, 3000));
  }

  @Test
  public void aSignatureSavedWithoutAUserIsCountedWhenSentAgain() throws Exception {
    SignDataHelper store = SignDataHelper.getInstance(RuntimeEnvironment.getApplication());
    // The row has only a trade time, data and a resend count of 0, standing for an upload saved
    // earlier without a user.
    ContentValues earlier = new ContentValues();
    earlier.put("tradetime", "20250101080000");
    earlier.put("data", "{tradeTime=20250101080000, refNo=000000000001}");
    earlier.put("resendCount", "0");
    store.insertRecord(earlier);
    consume();
    sign();
    assertTrue(TestHost.idleUntil(() -> {
      Cursor row = store.queryAll();
      // The poll ends when column 2 of the first row reads "1" instead of the inserted "0"; each
      // poll closes its cursor.
      boolean counted = row.moveToFirst() && "1".equals(row.getString(2));
      row.close();
      return counted;
    }, 15000));
    store.deleteByTradeTime("20250101080000");
  }

  @Test
  public void aLostAnswerIsQueriedAgain() throws Exception {
    // With issuerLate set, the consume ends on the result-query page; clearing it before the query
    // lets the repeated request get an answer.
    f.server.state().issuerLate = true;
    f.plugin.startConsume("12.34", ORDER, f.callback);
    f.open(() -> showing(ResultQueryView.class));
    ServerState.Trade trade = f.server.state().trades().get(0);
    f.server.state().issuerLate = false;
    click(ResultQueryView.id.btnQueryResult);
    assertTrue(TestHost.idleUntil(() -> showing(TradeResultView.class), 15000));
    assertTrue(f.server.state().received().contains("trade/IMT006"));
    // The reference number on the result screen must be the one in the server's reply to the
    // trade.
    assertEquals(trade.reply.getString("refNo"),
        ((android.widget.TextView) top().findViewById(TradeResultView.id.tvRefNo)).getText().toString());
    f.printAndFinish();
    assertEquals("00 ", f.await(5000));
  }
}
