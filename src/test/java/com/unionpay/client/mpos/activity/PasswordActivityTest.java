/*
 * Robolectric tests of the password screens and the new-phone form against the test server.
 * Passwd01Activity takes a phone and an SMS code, with pwdType 1 for registering and 2 for
 * resetting. On success it starts Passwd02Activity with the same pwdType and the phone as usrid.
 * Passwd02Activity takes the old and new passwords; with an empty intent it acts as the change
 * form of a signed-in user. The helpers first, phoneChecked, second and assertDoneToLogin chain
 * these steps, and each test then checks the server state for the stored password or for requests
 * that must not have been sent.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.unionpay.client.mpos.TestHost.type;
import static com.unionpay.client.mpos.TestHost.openSession;
import static com.unionpay.client.mpos.TestHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset and change password (Passwd01Activity, Passwd02Activity), and ChangeNewPhone. */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    SessionManager.getInstance().setLockEnabled(false);
  }

  /**
   * Builds Passwd01Activity for the given pwdType, opens a session on it and types the phone.
   * Nothing is sent until a button is pressed.
   */
  private Passwd01Activity first(int pwdType, String phone) throws Exception {
    Intent intent = new Intent().putExtra("pwdType", pwdType);
    Passwd01Activity screen = Robolectric.buildActivity(Passwd01Activity.class, intent).setup().get();
    openSession(screen);
    type(screen, R.id.userIdentifier, phone);
    return screen;
  }

  /** The first step: the SMS code sent to the phone, typed in and checked; gives the second step. */
  private Intent phoneChecked(int pwdType, String phone) throws Exception {
    Passwd01Activity screen = first(pwdType, phone);
    screen.findViewById(R.id.btnRetriveSMS).performClick();
    // The toast appears only after the server replies, hence the wait of up to ten seconds. Once
    // the send succeeds, the send button stays disabled.
    assertTrue(TestHost.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
    assertFalse(screen.findViewById(R.id.btnRetriveSMS).isEnabled());
    // The code typed is the one the server recorded for this phone, so the check on confirm
    // passes.
    type(screen, R.id.smsCode, server.state().smsCodes.get(phone).code);
    screen.findViewById(R.id.btnConfirm).performClick();
    Intent next = TestHost.next(Passwd02Activity.class);
    assertEquals(pwdType, next.getIntExtra("pwdType", -1));
    assertEquals(phone, next.getStringExtra("usrid"));
    return next;
  }

  /**
   * The old-password field gets "" in register and reset, where it plays no part. Pressing confirm
   * is left to the caller.
   */
  private static Passwd02Activity second(Intent intent, String oldPwd, String pwd, String again) {
    Passwd02Activity screen = Robolectric.buildActivity(Passwd02Activity.class, intent).setup().get();
    type(screen, R.id.edit_pwd_old, oldPwd);
    type(screen, R.id.edit_pwd_00, pwd);
    type(screen, R.id.edit_pwd_01, again);
    return screen;
  }

  /** The success message is shown; confirming it opens the login screen. */
  private static void assertDoneToLogin(Passwd02Activity screen, String message) throws Exception {
    TestHost.awaitDialog(message, 10000);
    TestHost.confirmDialog();
    TestHost.next(LoginActivity.class);
    // The password screen must also be finishing, not just covered by the login screen.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void registerTakesThePhoneThenThePassword() throws Exception {
    Passwd02Activity screen = second(phoneChecked(1, "13800000010"), "", "abc123", "abc123");
    screen.findViewById(R.id.btnConfirm).performClick();
    // Registration is refused until the agreement checkbox is ticked, so the first confirm gives
    // only this toast.
    assertEquals("请阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
    screen.findViewById(R.id.chkbox_agreeUPLice).performClick();
    screen.findViewById(R.id.btnConfirm).performClick();
    assertDoneToLogin(screen, "注册成功");
    // The server stores exactly the password typed in both fields.
    assertEquals("abc123", server.state().user("13800000010").password);
  }

  @Test
  public void resetSetsANewPassword() throws Exception {
    server.state().addUser("13800000011", "abc123");
    Passwd02Activity screen = second(phoneChecked(2, "13800000011"), "", "new_456", "new_456");
    screen.findViewById(R.id.btnConfirm).performClick();
    assertDoneToLogin(screen, "密码设置成功");
    assertEquals("new_456", server.state().user("13800000011").password);
  }

  @Test
  public void changeTakesTheOldPassword() throws Exception {
    // Change is the only flow here with a signed-in user and no SMS step. Unlike register and
    // reset, confirming its dialog starts no screen; it only finishes this one.
    signIn(server, "13800000012", "abc123");
    Passwd02Activity screen = second(new Intent(), "abc123", "new_789", "new_789");
    assertEquals("修改密码",
        TestHost.text(screen, R.id.mpos_title_text));
    screen.findViewById(R.id.btnConfirm).performClick();
    TestHost.awaitDialog("密码修改成功", 10000);
    TestHost.confirmDialog();
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
    assertEquals("new_789", server.state().user("13800000012").password);
  }

  @Test
  public void wrongInputIsRefusedBeforeSending() throws Exception {
    // "1380000001" has ten digits, so requesting a code is refused. Confirming before any code was
    // requested is refused next, and then mismatched new passwords.
    Passwd01Activity phone = first(1, "1380000001");
    phone.findViewById(R.id.btnRetriveSMS).performClick();
    assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
    type(phone, R.id.userIdentifier, "13800000013");
    phone.findViewById(R.id.btnConfirm).performClick();
    assertEquals("请先获取短信验证码", ShadowToast.getTextOfLatestToast());
    Passwd02Activity change = second(new Intent(), "abc123", "abc123", "abc124");
    change.findViewById(R.id.btnConfirm).performClick();
    assertEquals("密码不一致!!!", ShadowToast.getTextOfLatestToast());
    // Neither request reached the server, so all three refusals happened on the device.
    assertFalse(server.state().received().contains("user/IMU001"));
    assertFalse(server.state().received().contains("user/IMU006"));
  }

  @Test
  public void wrongSmsCodeIsShown() throws Exception {
    Passwd01Activity screen = first(1, "13800000014");
    screen.findViewById(R.id.btnRetriveSMS).performClick();
    assertTrue(TestHost.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
    String code = server.state().smsCodes.get("13800000014").code;
    // Picks a code that always differs from the one sent: 000000, or 111111 when the real code
    // happens to be 000000.
    type(screen, R.id.smsCode, code.equals("000000") ? "111111" : "000000");
    screen.findViewById(R.id.btnConfirm).performClick();
    TestHost.awaitDialog("验证码错误", 10000);
    // A wrong code shows the error dialog and starts no second screen.
    assertNull(shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void newPhoneFormAsksForPhoneAndCode() {
    // This form is checked without any server exchange. The merchant layout is hidden, tapping
    // send starts a 60-second countdown label, and confirm answers only with a toast.
    ChangeNewPhone screen = Robolectric.buildActivity(ChangeNewPhone.class).setup().get();
    assertEquals("新手机号", ((EditText) screen.findViewById(R.id.userIdentifier)).getHint().toString());
    assertEquals("验证码", ((EditText) screen.findViewById(R.id.smsCode)).getHint().toString());
    assertFalse(screen.findViewById(R.id.layoutMCNT).isShown());
    screen.findViewById(R.id.btnRetriveSMS).performClick();
    assertEquals("60秒后重新获取",
        TestHost.text(screen, R.id.btnRetriveSMS));
    screen.findViewById(R.id.btnConfirm).performClick();
    assertEquals("等待接口", ShadowToast.getTextOfLatestToast());
  }
}
