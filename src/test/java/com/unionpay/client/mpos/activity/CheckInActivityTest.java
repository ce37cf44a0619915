package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.SwipCardView;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;
import com.unionpay.client.mpos.widget.WebActivity;
import com.unionpay.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {

  private StubServer server;

  @Before
  public void setUp() throws Exception {
    ReaderFixture.reset();
    TestHost.phone();
    server = TestHost.server();
    Merchant.signIn(server);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  static final int[] KEYS = {R.id.btnKB0, R.id.btnKB1, R.id.btnKB2, R.id.btnKB3, R.id.btnKB4,
      R.id.btnKB5, R.id.btnKB6, R.id.btnKB7, R.id.btnKB8, R.id.btnKB9};

  /** Presses keys on a keypad: digits, '.' dot, 'C' clear, '<' delete, '=' confirm. */
  static void type(Activity screen, String keys) {
    for (char key : keys.toCharArray()) {
      int id = key == '.' ? R.id.btnKBDot : key == 'C' ? R.id.btnKBClear : key == '<' ? R.id.btnKBDel
          : key == '=' ? R.id.btnKBConfirm : KEYS[key - '0'];
      screen.findViewById(id).performClick();
    }
  }

  /** The screen a screen started, built and shown. */
  static <T extends Activity> T open(Class<T> screen, Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** The card screen an SDK call started from the caller: the SDK's screen on SwipCardView; its input. */
  static Map<String, Object> cardFlow(Activity caller) {
    Intent intent = shadowOf(caller).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    BaseViewManager.BaseViewInfo view = BaseViewManager.getInstance().getConstructingBaseViewInfo();
    assertEquals(SwipCardView.class, view.cls);
    ReaderFixture.reset();
    return view.inputParam;
  }

  static CheckInActivity checkIn(TransactionType type) {
    return Robolectric.buildActivity(CheckInActivity.class,
        new Intent().putExtra("type", type)).setup().get();
  }

  static Activity tap(Activity screen, int grid, int position) {
    ((GridView) screen.findViewById(grid)).performItemClick(null, position, 0);
    return screen;
  }

  @Test
  public void eachTypeStartsItsCardTradeWithTheTypedAmount() {
    TransactionType[] types = {TransactionType.GATHERING, TransactionType.FARMERCASH,
        TransactionType.ELECTRONICCASH, TransactionType.COUPONSQUERY};
    for (TransactionType type : types) {
      CheckInActivity screen = checkIn(type);
      type(screen, "C12.5");
      assertEquals("12.5", ((TextView) screen.findViewById(R.id.amtTextView)).getText().toString());
      type(screen, "=");
      Map<String, Object> flow = cardFlow(screen);
      assertEquals(type, flow.get("type"));
      assertEquals("000000001250", flow.get("amount"));
    }
    // e-cash also loads the card (its balance first)
    CheckInActivity eCash = checkIn(TransactionType.ELECTRONICCASH);
    TextView load = (TextView) eCash.findViewById(R.id.btnUserRegister);
    assertEquals("圈存", load.getText().toString());
    load.performClick();
    assertEquals(TransactionType.ECASHBALANCEQUERY, cardFlow(eCash).get("type"));
  }

  @Test
  public void emptyZeroAndOverLimitAmountsAreRefused() {
    CheckInActivity screen = checkIn(TransactionType.GATHERING);
    type(screen, "C=");
    assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
    type(screen, "C0.00=");
    assertEquals(UiMessages.MESSAGE_23, ShadowToast.getTextOfLatestToast());
    // the farmer cash limit the login gave: 5000.00 a trade
    CheckInActivity farmer = checkIn(TransactionType.FARMERCASH);
    assertEquals("最大金额 5000.00 元/笔", ((TextView) farmer.findViewById(R.id.fnt_fee)).getText().toString());
    type(farmer, "C5000.01=");
    assertEquals(UiMessages.MESSAGE_24, ShadowToast.getTextOfLatestToast());
    assertNull(BaseViewManager.getInstance().getConstructingBaseViewInfo());
  }

  @Test
  public void gridsOpenTheirScreensAndFlows() {
    Activity eCash = Robolectric.buildActivity(ECashActivity.class).setup().get();
    CheckInActivity checkIn = open(CheckInActivity.class, tap(eCash, R.id.ecashGridView, 0));
    assertEquals("电子现金", ((TextView) checkIn.findViewById(R.id.mpos_title_text)).getText().toString());

    Activity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
    Reverse01Activity reverse = open(Reverse01Activity.class, tap(other, R.id.other_gridview, 0));
    assertEquals(View.VISIBLE, reverse.findViewById(R.id.editTextPAN).getVisibility());
    Map<String, Object> balance = cardFlow(tap(other, R.id.other_gridview, 1));
    assertEquals(TransactionType.BALANCE, balance.get("type"));

    Activity wallet = Robolectric.buildActivity(UPWalletActivity.class).setup().get();
    checkIn = open(CheckInActivity.class, tap(wallet, R.id.walletGridView, 0));
    assertEquals("优惠券消费", ((TextView) checkIn.findViewById(R.id.mpos_title_text)).getText().toString());
    assertEquals(TransactionType.ETICKETSQUERY, cardFlow(tap(wallet, R.id.walletGridView, 1)).get("type"));
    tap(wallet, R.id.walletGridView, 2);
    assertEquals(TransactionType.UPWALLETREVOCATION,
        shadowOf(wallet).getNextStartedActivity().getSerializableExtra("type"));

    Activity life = Robolectric.buildActivity(LifePayActivity.class).setup().get();
    String[] titles = {"水费", "电费", "燃气费"};
    for (int i = 0; i < titles.length; i++) {
      WebActivity page = open(WebActivity.class, tap(life, R.id.jiaofeiGridView, i));
      WebView web = (WebView) page.findViewById(R.id.webview);
      assertEquals(page.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
      assertEquals(titles[i], ((TextView) page.findViewById(R.id.mpos_title_text)).getText().toString());
    }
  }
}
