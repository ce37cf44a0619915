package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.server.ServerState;
import com.unionpay.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Verify01ActivityTest {

  private StubServer server;

  @Before
  public void setUp() throws Exception {
    TestHost.phone();
    server = TestHost.server();
    Merchant.signIn(server);
    SessionManager.getInstance().setLockEnabled(false);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Verify01's row at position, and the form it opens. */
  private static Verify02Activity form(int position) {
    Verify01Activity choice = Robolectric.buildActivity(Verify01Activity.class).setup().get();
    ListView list = (ListView) choice.findViewById(R.id.verify01listview);
    assertEquals("[个人认证 个体商户，提供本人身份证即可认证, 企业认证 企业商户，需提供营业执照等资料]",
        Merchant.rows(list.getAdapter(), list).toString());
    list.performItemClick(null, position, position);
    return Robolectric.buildActivity(Verify02Activity.class,
        shadowOf(choice).getNextStartedActivity()).setup().get();
  }

  private static void type(Verify02Activity form, int id, String text) {
    ((EditText) form.findViewById(id)).setText(text);
  }

  @Test
  public void personOpensTheMerchantAndSeesItsLimits() throws Exception {
    Verify02Activity form = form(0);
    assertEquals("个人认证", ((TextView) form.findViewById(R.id.mpos_title_text)).getText().toString());
    assertEquals(View.GONE, form.findViewById(R.id.h9_verify_firm_rows).getVisibility());
    type(form, R.id.h9_edit_corp_name, "张三");
    type(form, R.id.h9_edit_corp_id_card, "110101199001011234");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertEquals("请填写完整的认证资料", ShadowToast.getTextOfLatestToast());
    assertFalse(server.state().received().contains("merchant/IMT010"));

    type(form, R.id.h9_edit_acct_no, "6222021234567890128");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertTrue(TestHost.idleUntil(() -> form.isFinishing(), 10000));
    ServerState.User user = server.state().user(Merchant.PHONE);
    assertEquals("6222021234567890128", user.merchant.get("acctNo"));
    assertEquals('1', user.usrBussBmp.charAt(0));

    Intent next = shadowOf(form).getNextStartedActivity();
    VerifySuccActivity done = Robolectric.buildActivity(VerifySuccActivity.class, next).setup().get();
    assertEquals("5000.00 元/日",
        ((TextView) done.findViewById(R.id.text_verify_trans_limit)).getText().toString());
    assertEquals(user.merchant.get("mchntCode"),
        ((TextView) done.findViewById(R.id.text_verify_shop_name)).getText().toString());
    assertEquals("张三", ((TextView) done.findViewById(R.id.text_verify_legal_name)).getText().toString());
    done.findViewById(R.id.btnUpgradeMcnt).performClick();
    Intent page = shadowOf(done).getNextStartedActivity();
    assertEquals(MPOSCordovaActivity.class.getName(), page.getComponent().getClassName());
    assertTrue(page.getStringExtra("initUrl").endsWith("Service/complete.html?source=0"));
    assertEquals("健全资料", page.getStringExtra("initCordovaTitle"));
  }

  @Test
  public void firmAlsoSendsItsNameAndLicence() throws Exception {
    Verify02Activity form = form(1);
    assertEquals("企业认证", ((TextView) form.findViewById(R.id.mpos_title_text)).getText().toString());
    assertEquals(View.VISIBLE, form.findViewById(R.id.h9_verify_firm_rows).getVisibility());
    type(form, R.id.h9_edit_corp_name, "张三");
    type(form, R.id.h9_edit_corp_id_card, "110101199001011234");
    type(form, R.id.h9_edit_acct_no, "6222021234567890128");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertEquals("请填写完整的认证资料", ShadowToast.getTextOfLatestToast());
    type(form, R.id.h9_edit_mchnt_name, "便民小店有限公司");
    type(form, R.id.h9_edit_bus_cert_no, "110000000000001");
    form.findViewById(R.id.h9_btn_verify).performClick();
    assertTrue(TestHost.idleUntil(() -> form.isFinishing(), 10000));
    ServerState.User user = server.state().user(Merchant.PHONE);
    assertEquals("便民小店有限公司", user.merchant.get("mchntNm"));
    assertEquals("110000000000001", user.merchant.get("busCertNo"));
  }
}
