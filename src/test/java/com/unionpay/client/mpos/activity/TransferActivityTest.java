/*
 * Tests of the transfer form and of the bound-card lists, using a simulated reader and the test
 * server from ReaderFixture. A filled form is checked on the device. The payee account is then
 * looked up on the server before TransferConfirmActivity shows the holder and amount and starts
 * the card flow. Without a connected reader, the device view is built instead. deleteFirstCard
 * places two bound cards under the user and an app id, deletes the first through the list and
 * checks that the server keeps the other.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.DeviceView;
import com.unionpay.client.mpos.util.TransactionUtils.TransactionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfer, and the bound cards of transfers (021) and of FNT pays (007). */
@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

  /**
   * The payee card. Its holder name is set on the server in the first test.
   */
  static final String IN_CARD = "6228480012345678";
  private ReaderFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private static TransferActivity fill(String card, String amount) {
    TransferActivity form = Robolectric.buildActivity(TransferActivity.class).setup().get();
    TestHost.type(form, R.id.edTxt_transfer_cardno, card);
    TestHost.type(form, R.id.edTxt_transfer_amount, amount);
    form.findViewById(R.id.btn_confirmInfo).performClick();
    return form;
  }

  @Test
  public void theAccountIsCheckedThenTheTransferStartsItsCardTrade() throws Exception {
    // connect returns "ok" once the reader is joined, which lets the form go on to the account
    // check.
    assertEquals("ok", fixture.connect());
    fixture.server.state().addCard(IN_CARD, "123456", 0).holder = "李四";
    // screens started before (the device screen) are no part of this
    while (shadowOf(fixture.host).getNextStartedActivityForResult() != null) {
    }
    TransferActivity form = fill(IN_CARD, "12.3");
    // Waits up to fifteen seconds for the confirm screen to be started; by then the account lookup
    // has reached the server.
    assertTrue(TestHost.idleUntil(() -> shadowOf(form).peekNextStartedActivityForResult() != null, 15000));
    assertTrue(fixture.server.state().received().contains("trade/IMT034"));
    TransferConfirmActivity confirm = Robolectric.buildActivity(TransferConfirmActivity.class,
        shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
    assertEquals("收款人：李四", TestHost.text(confirm, R.id.txtTransferHolderName));
    // "12.3" as typed shows as 12.30 and is sent as twelve-digit cents, "000000001230".
    assertEquals("12.30", TestHost.text(confirm, R.id.txtAmount));
    confirm.findViewById(R.id.btn_confirmTrans).performClick();
    Map<String, Object> flow = CheckInActivityTest.cardFlow(confirm);
    assertEquals(TransactionType.TRANSFER, flow.get("type"));
    assertEquals("000000001230", flow.get("amount"));
    assertEquals(IN_CARD, flow.get("inAccount"));
  }

  @Test
  public void aBadFormIsRefusedAndWithoutAReaderTheDeviceIsChosenFirst() throws Exception {
    // Each fill builds a new form. An empty card, a twelve-digit card and a zero amount are each
    // refused with a toast.
    fill("", "1");
    assertEquals("卡号不能为空", ShadowToast.getTextOfLatestToast());
    fill("622848001234", "1");
    assertEquals("卡号格式错误", ShadowToast.getTextOfLatestToast());
    fill(IN_CARD, "0");
    assertEquals("非法金额", ShadowToast.getTextOfLatestToast());
    TransferActivity form = fill(IN_CARD, "1");
    // A condition that never holds just runs the looper for 200 ms, and the result is ignored.
    TestHost.idleUntil(() -> false, 200);
    // No reader is connected in this test, so the view under construction is the device view.
    assertEquals(DeviceView.class, BaseViewManager.getInstance().getConstructingBaseViewInfo().cls);

    // the fee page under "more"
    form.findViewById(R.id.layout_more).performClick();
    assertEquals(View.VISIBLE, form.findViewById(R.id.layout_webview).getVisibility());
    assertEquals(MposApi.getInstance().getPageUrl("Service/transfer_fee.html"),
        shadowOf((WebView) form.findViewById(R.id.web_show_fee)).getLastLoadedUrl());
  }

  private static ListView cards(Activity screen) throws Exception {
    ListView list = (ListView) screen.findViewById(R.id.listView);
    // Waits up to ten seconds for the latest dialog to close before the list is used.
    TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
    return list;
  }

  /** Lists the cards of that screen, deletes the first one (confirmed), lists them again. */
  private void deleteFirstCard(Class<? extends Activity> screenClass, String appId) throws Exception {
    // The key is the user, "/" and the app id. A modifiable list is needed because deleting a card
    // removes it from this list.
    fixture.server.state().boundCards.put(ReaderFixture.USER + "/" + appId,
        new java.util.concurrent.CopyOnWriteArrayList<>(Arrays.asList("6222021234567890128", IN_CARD)));
    Activity screen = Robolectric.buildActivity(screenClass).setup().get();
    ListView list = cards(screen);
    assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
    list.getAdapter().getView(0, null, list).findViewById(R.id.remove_card).performClick();
    // The confirmation dialog names the card about to be removed.
    assertTrue(TestHost.dialogText().contains("6222021234567890128"));
    TestHost.confirmDialog();
    assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
    assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
    assertEquals(new ArrayList<>(Arrays.asList(IN_CARD)),
        new ArrayList<>(fixture.server.state().boundCards.get(ReaderFixture.USER + "/" + appId)));
  }

  @Test
  public void boundCardsAreListedAndDeleted() throws Exception {
    // Each call places its own cards under its own app id, so the two lists do not share cards.
    deleteFirstCard(TransferCardManageActivity.class, "021");
    deleteFirstCard(CardManageActivity.class, "007");
  }
}
