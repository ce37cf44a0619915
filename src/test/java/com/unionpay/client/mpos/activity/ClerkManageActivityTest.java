/*
 * Checks clerk management for a signed-in merchant against the stub server. It covers the paged
 * clerk list, viewing, editing and deleting one clerk, adding a clerk in two steps with an SMS
 * code, and the inputs refused before any request is sent. Clerks are seeded and read back through
 * ServerState, and dialogs are awaited by their text and then confirmed. Follow-on screens are
 * built from the intents the previous screen started, so their extras arrive as the app set them.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.stub.server.ServerState;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClerkManageActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    Merchant.signIn(server);
  }

  private ServerState state() {
    return server.state();
  }

  /** The clerk list once its first page is in: one text per row. */
  private static List<String> listed(ClerkManageActivity screen) throws Exception {
    ListView list = (ListView) screen.findViewById(R.id.clerkList);
    // The list fills after its load completes, so the test waits for at least one row before
    // reading. With no clerks at all, this wait fails after 10000.
    assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() > 0, 10000));
    return TestHost.rows(list.getAdapter(), list);
  }

  private static void confirmDialog() throws Exception {
    // The wait needs the latest dialog to be showing and to hold the view with that id before
    // TestHost.confirmDialog is called, so the confirmation cannot run before the dialog appears.
    assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(268435461) != null, 10000));
    TestHost.confirmDialog();
  }

  @Test
  public void listIsPagedByItsLoadMoreRow() throws Exception {
    // Adds twelve clerks, with phone numbers 13700000000 to 13700000011 and names 店员0 to 店员11, so
    // 店员11 is the last one added.
    for (int i = 0; i < 12; i++) {
      state().addClerk(Merchant.PHONE, String.format("137000000%02d", i), "店员" + i, "");
    }
    ClerkManageActivity screen = Robolectric.buildActivity(ClerkManageActivity.class).setup().get();
    List<String> rows = listed(screen);
    // The first load gives 11 rows with 店员11 at the top. Tapping position 10, the last of them,
    // loads more until the adapter holds 12 rows and the bottom one is 店员0.
    assertEquals(11, rows.size());
    assertTrue(rows.get(0), rows.get(0).contains("姓名: 店员11"));
    ListView list = (ListView) screen.findViewById(R.id.clerkList);
    list.performItemClick(null, 10, 0);
    assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 12, 10000));
    assertTrue(TestHost.text(list.getAdapter().getView(11, null, list)).contains("姓名: 店员0"));
  }

  @Test
  public void clerkIsEditedAndDeletedFromItsDetail() throws Exception {
    ServerState.Clerk clerk = state().addClerk(Merchant.PHONE, "13700000001", "张三", "早班");
    ClerkManageActivity screen = Robolectric.buildActivity(ClerkManageActivity.class).setup().get();
    listed(screen);
    ((ListView) screen.findViewById(R.id.clerkList)).performItemClick(null, 0, 0);
    // Tapping the first row must start ClerkInfoDetailActivity with the clerk's phone number as an
    // extra, and that same intent then builds the detail screen.
    Intent open = TestHost.started(ClerkInfoDetailActivity.class);
    assertEquals("13700000001", open.getStringExtra("phone"));
    ClerkInfoDetailActivity detail =
        Robolectric.buildActivity(ClerkInfoDetailActivity.class, open).setup().get();
    EditText name = (EditText) detail.findViewById(R.id.clerkName);
    assertEquals("张三", name.getText().toString());
    // The name field is read-only until the first edit press; the second press saves the change.
    assertFalse(name.isEnabled());

    detail.findViewById(R.id.btn_edit).performClick();
    name.setText("李四");
    detail.findViewById(R.id.btn_edit).performClick();
    TestHost.awaitDialog("修改收银员信息成功", 10000);
    // The clerk record held by the server now has the new name.
    assertEquals("李四", clerk.addUsrNm);
    confirmDialog();
    // Confirming the success dialog returns to the clerk list.
    TestHost.started(ClerkManageActivity.class);

    // A fresh detail screen is built from the same intent. Edit mode is entered first, then delete
    // is pressed, and it needs a confirmation before the success dialog appears.
    detail = Robolectric.buildActivity(ClerkInfoDetailActivity.class, open).setup().get();
    detail.findViewById(R.id.btn_edit).performClick();
    detail.findViewById(R.id.btnClerkDelete).performClick();
    confirmDialog();
    TestHost.awaitDialog("删除收银员信息成功", 10000);
    assertTrue(state().clerks(Merchant.PHONE).isEmpty());
  }

  @Test
  public void addedClerkShowsInTheList() throws Exception {
    ClerkManageActivity screen = Robolectric.buildActivity(ClerkManageActivity.class).setup().get();
    screen.findViewById(R.id.layout_bottom).performClick();
    AddClerk01Activity step1 = Robolectric.buildActivity(AddClerk01Activity.class,
        TestHost.started(AddClerk01Activity.class)).setup().get();
    TestHost.type(step1, R.id.clerkPhone, "13700000009");
    step1.findViewById(R.id.btnRetriveSMS).performClick();
    // The stub server generates and keeps the SMS code, so the test reads it from smsCodes.
    assertTrue(TestHost.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
    String code = state().smsCodes.get("13700000009").code;
    // A code one character short is refused on the phone with a toast, and no IMU002 request
    // reaches the server.
    TestHost.type(step1, R.id.smsCode, code.substring(1));
    step1.findViewById(R.id.btnConfirm).performClick();
    assertEquals("短信验证码输入错误", ShadowToast.getTextOfLatestToast());
    assertFalse(state().received().contains("user/IMU002"));
    // This full-length code always differs from the real one: 111111 if the real code is 000000,
    // otherwise 000000. It reaches the server and is rejected there with a dialog.
    TestHost.type(step1, R.id.smsCode, code.equals("000000") ? "111111" : "000000");
    step1.findViewById(R.id.btnConfirm).performClick();
    TestHost.awaitDialog("验证码错误", 10000);
    TestHost.type(step1, R.id.smsCode, code);
    step1.findViewById(R.id.btnConfirm).performClick();
    // Step two is built from the intent step one started, and its phone field must show the number
    // typed in step one.
    AddClerk02Activity step2 = Robolectric.buildActivity(AddClerk02Activity.class,
        TestHost.started(AddClerk02Activity.class)).setup().get();
    assertEquals("13700000009",
        TestHost.text(step2, R.id.clerk_phone));
    TestHost.type(step2, R.id.clerk_name, "赵六");
    TestHost.type(step2, R.id.clerk_remark, "晚班");
    step2.findViewById(R.id.btnConfirm).performClick();
    TestHost.awaitDialog("新增收银员信息成功", 10000);
    confirmDialog();
    Intent back = TestHost.started(ClerkManageActivity.class);
    List<String> rows = listed(Robolectric.buildActivity(ClerkManageActivity.class, back).setup().get());
    // The reloaded list holds exactly one row, with the phone number, name and remark.
    assertEquals("[13700000009 姓名: 赵六 备注: 晚班]", rows.toString());
  }

  @Test
  public void emptyOrWrongFieldsAreRefusedBeforeSending() throws Exception {
    // Counts the requests sent so far; the final assertions prove that none of the refusals below
    // sent anything and that no dialog appeared.
    int sent = state().received().size();
    AddClerk01Activity step1 = Robolectric.buildActivity(AddClerk01Activity.class).setup().get();
    // A 10-digit number starting with 2 fails the local phone check.
    TestHost.type(step1, R.id.clerkPhone, "2370000000");
    step1.findViewById(R.id.btnRetriveSMS).performClick();
    assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    TestHost.type(step1, R.id.clerkPhone, "13700000002");
    TestHost.type(step1, R.id.smsCode, "123456");
    // Confirming before any code was requested is refused, even though a code was typed.
    step1.findViewById(R.id.btnConfirm).performClick();
    assertEquals("请先获取短信验证码", ShadowToast.getTextOfLatestToast());

    // Step two is built directly with the extras it gets from step one, so its empty-name check
    // can be tested on its own.
    Intent toStep2 = new Intent().putExtra("phoneInfo", "13700000002").putExtra("smsCode", "123456");
    AddClerk02Activity step2 =
        Robolectric.buildActivity(AddClerk02Activity.class, toStep2).setup().get();
    step2.findViewById(R.id.btnConfirm).performClick();
    assertEquals("收银员名称输入错误", ShadowToast.getTextOfLatestToast());

    ClerkInfoDetailActivity detail = Robolectric.buildActivity(ClerkInfoDetailActivity.class,
        new Intent().putExtra("phone", "13700000002").putExtra("name", "王五")).setup().get();
    detail.findViewById(R.id.btn_edit).performClick();
    // Clearing the name in edit mode is refused with the same message as in step two.
    TestHost.type(detail, R.id.clerkName, "");
    detail.findViewById(R.id.btn_edit).performClick();
    assertEquals("收银员名称输入错误", ShadowToast.getTextOfLatestToast());
    assertEquals(sent, state().received().size());
    assertNull(TestHost.dialogText());
  }
}
