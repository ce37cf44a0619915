/*
 * Checks binding a signed-in account to an existing merchant by merchant code and ID card number,
 * with the stub server holding a second user who owns that merchant. A failed bind leaves the
 * session's business flags untouched. A successful bind copies the owner's business bitmap, fees
 * and limit into SessionManager and restarts at MainActivity as a new task. A second test follows
 * the help link, then the open-merchant button, which goes through the reader device screen to a
 * Cordova page.
 */
package com.unionpay.client.mpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachMchntActivityTest extends TestHost.WithServer {

  private static final String CODE = "898110000000001";
  private static final String ID_CARD = "110101199001011234";

  /**
   * Built fresh in setUp after the reader fixture is reset and the session lock is disabled, so
   * each test starts on an unlocked bind form.
   */
  private AttachMchntActivity screen;

  @Before
  public void setUp() throws Exception {
    ReaderFixture.reset();
    Merchant.signIn(server);
    SessionManager.getInstance().setLockEnabled(false);
    screen = Robolectric.buildActivity(AttachMchntActivity.class).setup().get();
  }

  private void typeIn(String code, String idCard) {
    TestHost.type(screen, R.id.mpos_mchnt_cd, code);
    TestHost.type(screen, R.id.id_card, idCard);
  }

  @Test
  public void bindingTakesTheMerchantsBusinessAndFeesThenOpensMain() throws Exception {
    // The owner's fields use the server's raw format. usrBussBmp is a 20-character flag string,
    // and fees and limits are 12-digit amounts in hundredths, so 000000000300 reads back as 3.00元
    // and 000000800000 as 8000.00.
    ServerState.User owner = server.state().addUser("13900000009", "abc123");
    owner.merchant.put("mchntCode", CODE);
    owner.merchant.put("corpIDCard", ID_CARD);
    owner.usrBussBmp = "11000000000000000000";
    owner.realPayFee = "000000000300";
    owner.fmrMaxAt = "000000800000";
    View bind = screen.findViewById(R.id.btnAttachMchnt);
    // The button stays disabled while either field is incomplete; an ID card one character short
    // of its 18 keeps it off.
    assertFalse(bind.isEnabled());
    typeIn(CODE, ID_CARD.substring(1));
    assertFalse(bind.isEnabled());

    // A full-length ID card that does not match the owner's is sent, and the server rejects it.
    // The session bitmap stays all zeros.
    typeIn(CODE, "110101199001019999");
    bind.performClick();
    TestHost.awaitDialog("商户号或身份证号不正确", 10000);
    assertEquals("00000000000000000000", SessionManager.getInstance().get("UsrBussBmp"));

    typeIn(CODE, ID_CARD);
    bind.performClick();
    // On success the screen finishes itself. MainActivity must then be the next started activity,
    // carrying both the new-task and clear-task flags.
    assertTrue(TestHost.idleUntil(() -> screen.isFinishing(), 10000));
    Intent main = TestHost.next(MainActivity.class);
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    SessionManager session = SessionManager.getInstance();
    assertEquals("11000000000000000000", session.get("UsrBussBmp"));
    assertTrue(session.isCheckFlagSet());
    assertEquals("3.00元", session.get("RealPayFee"));
    assertEquals("1.00元", session.get("PrepaidFee"));
    assertEquals("8000.00", session.get("fmrMaxAt"));
    // The binding is stored on the signed-in merchant's server record, not only in the session.
    assertEquals(CODE, server.state().user(Merchant.PHONE).merchant.get("mchntCode"));
  }

  @Test
  public void aboutShowsTheHelpAndOpenConnectsTheReaderThenTheOpeningPage() throws Exception {
    screen.findViewById(R.id.attach_mchnt_about).performClick();
    ShowInfoActivity info = TestHost.open(ShowInfoActivity.class).get();
    assertEquals(UiMessages.MESSAGE_63,
        TestHost.text(info, R.id.tv_err_msg));

    ReaderStandIn reader = new ReaderStandIn(RuntimeEnvironment.getApplication(),
        ReaderFixture.READER, ReaderFixture.ADDRESS).start();
    try {
      screen.findViewById(R.id.btnOpenMchnt).performClick();
      Activity devices = ReaderFixture.openScreens();
      ReaderFixture.choose(devices, ReaderFixture.READER);
      // the reader is connected on the SDK's device screen; its success reaches the callback
      Intent page = TestHost.next(MPOSCordovaActivity.class);
      // The Cordova page is identified by the suffix of its start URL and by its title extra.
      assertTrue(page.getStringExtra("initUrl").endsWith("Service/newOpen-choose.html"));
      assertEquals("开通收款", page.getStringExtra("initCordovaTitle"));
    } finally {
      reader.stop();
    }
  }
}
