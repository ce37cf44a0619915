/*
 * Drives merchant verification from the choice list into the Verify02 form against the stub
 * server, with Merchant signed in and the gesture lock off. The form helper checks both rows of
 * the list and taps one, so position 0 reaches the personal form and 1 reaches the firm form with
 * its extra rows. Each test fills fields in stages. It first checks that an incomplete form only
 * shows a toast and sends nothing, then that a complete form finishes and leaves the typed data in
 * the server's user record.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.server.ServerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.unionpay.client.mpos.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Verify01ActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // The server stores the verification under Merchant.PHONE's user, and both tests read that
    // record back.
    Merchant.signIn(server);
    SessionManager.getInstance().setLockEnabled(false);
  }

  /** Verify01's row at position, and the form it opens. */
  private static Verify02Activity form(int position) throws Exception {
    Verify01Activity choice = Robolectric.buildActivity(Verify01Activity.class).setup().get();
    ListView list = (ListView) choice.findViewById(R.id.verify01listview);
    // Both rows are asserted before the click, which fixes position 0 as the personal row and
    // position 1 as the firm row.
    assertEquals("[个人认证 个体商户，提供本人身份证即可认证, 企业认证 企业商户，需提供营业执照等资料]",
        TestHost.rows(list.getAdapter(), list).toString());
    // The position is passed as both the position and the row id; the clicked view is null because
    // only the list's item handling is exercised.
    list.performItemClick(null, position, position);
    return TestHost.open(Verify02Activity.class).get();
  }

  @Test
  public void personOpensTheMerchantAndSeesItsLimits() throws Exception {
    Verify02Activity form = form(0);
    assertEquals("个人认证", TestHost.text(form, R.id.mpos_title_text));
    // The personal form hides the firm rows, so it asks only for the name, the ID card and the
    // account.
    assertEquals(View.GONE, form.findViewById(R.id.h9_verify_firm_rows).getVisibility());
    type(form, R.id.h9_edit_corp_name, "张三");
    type(form, R.id.h9_edit_corp_id_card, "110101199001011234");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertEquals("请填写完整的认证资料", ShadowToast.getTextOfLatestToast());
    // Without an account number the form stops at the toast, and the server never received an
    // IMT010 request.
    assertFalse(server.state().received().contains("merchant/IMT010"));

    type(form, R.id.h9_edit_acct_no, "6222021234567890128");
    form.findViewById(R.id.h9_btn_verify).performClick();
    // The form finishes only after the request has gone through; the wait is bounded at 10 s.
    assertTrue(TestHost.idleUntil(() -> form.isFinishing(), 10000));
    ServerState.User user = server.state().user(Merchant.PHONE);
    assertEquals("6222021234567890128", user.merchant.get("acctNo"));
    // The first character of usrBussBmp turning to '1' shows that the server updated this user's
    // business bitmap.
    assertEquals('1', user.usrBussBmp.charAt(0));

    VerifySuccActivity done = TestHost.open(VerifySuccActivity.class).get();
    assertEquals("5000.00 元/日",
        TestHost.text(done, R.id.text_verify_trans_limit));
    // The success screen shows the merchant code from the server's record in its shop name field.
    assertEquals(user.merchant.get("mchntCode"),
        TestHost.text(done, R.id.text_verify_shop_name));
    assertEquals("张三", TestHost.text(done, R.id.text_verify_legal_name));
    done.findViewById(R.id.btnUpgradeMcnt).performClick();
    Intent page = TestHost.next(MPOSCordovaActivity.class);
    // The upgrade button opens the complete-data page in the web container with source=0 and its
    // own title.
    assertTrue(page.getStringExtra("initUrl").endsWith("Service/complete.html?source=0"));
    assertEquals("健全资料", page.getStringExtra("initCordovaTitle"));
  }

  @Test
  public void firmAlsoSendsItsNameAndLicence() throws Exception {
    Verify02Activity form = form(1);
    assertEquals("企业认证", TestHost.text(form, R.id.mpos_title_text));
    assertEquals(View.VISIBLE, form.findViewById(R.id.h9_verify_firm_rows).getVisibility());
    type(form, R.id.h9_edit_corp_name, "张三");
    type(form, R.id.h9_edit_corp_id_card, "110101199001011234");
    type(form, R.id.h9_edit_acct_no, "6222021234567890128");
    form.findViewById(R.id.h9_btn_verify).performClick();
    // With the personal fields filled but the firm fields empty, the firm form still refuses to
    // send.
    assertEquals("请填写完整的认证资料", ShadowToast.getTextOfLatestToast());
    type(form, R.id.h9_edit_mchnt_name, "便民小店有限公司");
    type(form, R.id.h9_edit_bus_cert_no, "110000000000001");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertTrue(TestHost.idleUntil(() -> form.isFinishing(), 10000));
    ServerState.User user = server.state().user(Merchant.PHONE);
    // The firm's name and licence number reach the server record as mchntNm and busCertNo.
    assertEquals("便民小店有限公司", user.merchant.get("mchntNm"));
    assertEquals("110000000000001", user.merchant.get("busCertNo"));
  }
}
