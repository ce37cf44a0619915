/*
 * Drives the amount keypad screen, CheckInActivity, and the grid menus that lead to it, and checks
 * what each one hands to the card-reading SDK. type presses keypad buttons from a key string,
 * checkIn opens the screen for one transaction type, and tap clicks a grid cell. cardFlow reads
 * the parameters the SDK's swipe-card view was built with. Amounts are checked both as displayed
 * text and as the 12-digit value passed on, and empty, zero and over-limit amounts must stop
 * before any card view is built.
 */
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
public class CheckInActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    ReaderFixture.reset();
    Merchant.signIn(server);
  }

  /**
   * Indexed by digit value, so KEYS[7] is the button for 7.
   */
  static final int[] KEYS = {R.id.btnKB0, R.id.btnKB1, R.id.btnKB2, R.id.btnKB3, R.id.btnKB4,
      R.id.btnKB5, R.id.btnKB6, R.id.btnKB7, R.id.btnKB8, R.id.btnKB9};

  /** Presses keys on a keypad: digits, '.' dot, 'C' clear, '<' delete, '=' confirm. */
  static void type(Activity screen, String keys) {
    for (char key : keys.toCharArray()) {
      // Each character picks one button. The four symbols map to their own keys, and any other
      // character is taken as a digit through key - '0'; for example, '5' gives index 5.
      int id = key == '.' ? R.id.btnKBDot : key == 'C' ? R.id.btnKBClear : key == '<' ? R.id.btnKBDel
          : key == '=' ? R.id.btnKBConfirm : KEYS[key - '0'];
      screen.findViewById(id).performClick();
    }
  }

  /** The card screen an SDK call started from the caller: the SDK's screen on SwipCardView; its input. */
  static Map<String, Object> cardFlow(Activity caller) throws Exception {
    // The SDK's MainActivity must be the next activity started from the caller; after that, the
    // view info being built is read and checked to be the swipe-card view.
    TestHost.next(MainActivity.class);
    BaseViewManager.BaseViewInfo view = BaseViewManager.getInstance().getConstructingBaseViewInfo();
    assertEquals(SwipCardView.class, view.cls);
    ReaderFixture.reset();
    // The returned map holds the type and amount entries the tests compare; the fixture is reset
    // just before it is returned.
    return view.inputParam;
  }

  static CheckInActivity checkIn(TransactionType type) {
    // The transaction type is passed as the "type" extra; the tests later compare it with the
    // "type" entry in the SDK's input.
    return Robolectric.buildActivity(CheckInActivity.class,
        new Intent().putExtra("type", type)).setup().get();
  }

  static Activity tap(Activity screen, int grid, int position) {
    ((GridView) screen.findViewById(grid)).performItemClick(null, position, 0);
    return screen;
  }

  @Test
  public void eachTypeStartsItsCardTradeWithTheTypedAmount() throws Exception {
    TransactionType[] types = {TransactionType.GATHERING, TransactionType.FARMERCASH,
        TransactionType.ELECTRONICCASH, TransactionType.COUPONSQUERY};
    for (TransactionType type : types) {
      CheckInActivity screen = checkIn(type);
      // C first clears any earlier input, and 12.5 then shows as typed. On confirm it is passed on
      // as 000000001250, which is 1250 hundredths padded to 12 digits.
      type(screen, "C12.5");
      assertEquals("12.5", TestHost.text(screen, R.id.amtTextView));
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
    // An empty amount is refused with a toast, and 0.00 is refused with a different message.
    type(screen, "C=");
    assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
    type(screen, "C0.00=");
    assertEquals(UiMessages.MESSAGE_23, ShadowToast.getTextOfLatestToast());
    // the farmer cash limit the login gave: 5000.00 a trade
    CheckInActivity farmer = checkIn(TransactionType.FARMERCASH);
    // The 5000.00 cap comes from the signed-in merchant's login data; 5000.01 is one hundredth
    // over it and must be refused.
    assertEquals("最大金额 5000.00 元/笔", TestHost.text(farmer, R.id.fnt_fee));
    type(farmer, "C5000.01=");
    assertEquals(UiMessages.MESSAGE_24, ShadowToast.getTextOfLatestToast());
    // None of the refused amounts may leave a card view under construction.
    assertNull(BaseViewManager.getInstance().getConstructingBaseViewInfo());
  }

  @Test
  public void gridsOpenTheirScreensAndFlows() throws Exception {
    // Each menu is built directly and tapped by position. On e-cash, cell 0 opens the keypad with
    // the e-cash title. On the other menu, cell 0 opens the reversal form with its card number
    // field visible, and cell 1 starts a balance card flow at once.
    Activity eCash = Robolectric.buildActivity(ECashActivity.class).setup().get();
    tap(eCash, R.id.ecashGridView, 0);
    CheckInActivity checkIn = TestHost.open(CheckInActivity.class).get();
    assertEquals("电子现金", TestHost.text(checkIn, R.id.mpos_title_text));

    Activity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
    tap(other, R.id.other_gridview, 0);
    Reverse01Activity reverse = TestHost.open(Reverse01Activity.class).get();
    assertEquals(View.VISIBLE, reverse.findViewById(R.id.editTextPAN).getVisibility());
    Map<String, Object> balance = cardFlow(tap(other, R.id.other_gridview, 1));
    assertEquals(TransactionType.BALANCE, balance.get("type"));

    Activity wallet = Robolectric.buildActivity(UPWalletActivity.class).setup().get();
    tap(wallet, R.id.walletGridView, 0);
    checkIn = TestHost.open(CheckInActivity.class).get();
    assertEquals("优惠券消费", TestHost.text(checkIn, R.id.mpos_title_text));
    // On the wallet grid, cell 1 starts a card flow with no keypad, and cell 2 starts an activity
    // whose type extra is the wallet revocation type.
    assertEquals(TransactionType.ETICKETSQUERY, cardFlow(tap(wallet, R.id.walletGridView, 1)).get("type"));
    tap(wallet, R.id.walletGridView, 2);
    assertEquals(TransactionType.UPWALLETREVOCATION,
        shadowOf(wallet).getNextStartedActivity().getSerializableExtra("type"));

    Activity life = Robolectric.buildActivity(LifePayActivity.class).setup().get();
    String[] titles = {"水费", "电费", "燃气费"};
    // Each of the first three life-payment cells opens a WebActivity. Its WebView must have loaded
    // exactly the url extra it was given, under the matching title.
    for (int i = 0; i < titles.length; i++) {
      tap(life, R.id.jiaofeiGridView, i);
      WebActivity page = TestHost.open(WebActivity.class).get();
      WebView web = (WebView) page.findViewById(R.id.webview);
      assertEquals(page.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
      assertEquals(titles[i], TestHost.text(page, R.id.mpos_title_text));
    }
  }
}
