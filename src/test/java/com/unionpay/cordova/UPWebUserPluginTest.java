/*
 * Robolectric tests of UPWebUserPlugin's account actions: login, registe, getBackPassword,
 * resetPassword and changePhone, all run against the stub server. Each test opens the matching
 * page and calls actions through Pages. Outcomes are checked through the queued answer, the dialog
 * or toast shown, the next started activity, and the stub server's stored users and received
 * request names. Registration, recovery and phone change first get an SMS code with
 * UPServicePlugin and read that code back from ServerState.smsCodes.
 */
package com.unionpay.cordova;

import android.content.Intent;
import android.widget.EditText;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UPWebUserPluginTest extends TestHost.WithServer {
  private static final String PHONE = "13800000008";

  @Test
  public void loginInitsThenSignsInAndOpensTheMainScreen() throws Exception {
    // The user is added directly, without signIn, because the login itself is what this test
    // exercises.
    server.state().addUser(PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Login/login.html");
    // A successful login opens MainActivity and finishes the page, so its queued answer is not
    // awaited.
    Pages.call(page, "UPWebUserPlugin", "login", "[\"userName=" + PHONE + "&password=abc123\"]");

    TestHost.next(MainActivity.class);
    assertTrue(page.isFinishing());
    // The server must have received exactly initialize and then IMU004, in that order.
    assertEquals(Arrays.asList("user/initialize", "user/IMU004"), server.state().received());
    assertTrue(SessionManager.getInstance().isLoggedIn());
    assertEquals(PHONE, SessionManager.getInstance().getUserId());
  }

  @Test
  public void wrongPasswordIsAnsweredWithCodeAndMessage() throws Exception {
    server.state().addUser(PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Login/login.html");
    String result = Pages.exec(page, "UPWebUserPlugin", "login",
        "[\"userName=" + PHONE + "&password=wrong1\"]");

    // A wrong password gives status 9 with errMessage "01,...", and the page stays open.
    assertEquals("F09 {\"errMessage\":\"01,用户名或密码错误\"}", result);
    assertFalse(page.isFinishing());
    // "[,]" does not parse as an argument array, so the call fails with "Invalid arguments".
    assertEquals("F09 sInvalid arguments when calling 'login' action.",
        Pages.exec(page, "UPWebUserPlugin", "login", "[,]"));
  }

  /** The page's steps: SMS code (IMU001), its check (IMU002), then registe (IMU003). */
  @Test
  public void registeCreatesTheUserAndOpensTheLoginPage() throws Exception {
    MPOSCordovaActivity page = Pages.open("Register/register.html");
    // A session is opened before the SMS steps.
    TestHost.openSession(page);
    assertEquals("S01 s验证码已发送", Pages.exec(page, "UPServicePlugin", "getSmsCode",
        "[\"phone=" + PHONE + "&smsType=1\"]"));
    assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    String code = server.state().smsCodes.get(PHONE).code;
    // A wrong code is refused with errMessage "04,..."; the right code from server state is then
    // accepted.
    assertEquals("F09 {\"errMessage\":\"04,验证码错误\"}", Pages.exec(page, "UPServicePlugin",
        "verifySmsCode", "[\"phone=" + PHONE + "&smsType=1&smsCode=000000x&hasMchntCd=0\"]"));
    assertEquals("S01 sOK", Pages.exec(page, "UPServicePlugin", "verifySmsCode",
        "[\"phone=" + PHONE + "&smsType=1&smsCode=" + code + "&hasMchntCd=0\"]"));

    // registe carries only the password; the phone comes from the verified SMS steps before it.
    Pages.call(page, "UPWebUserPlugin", "registe", "[\"password=pass55\"]");
    TestHost.awaitDialog("注册成功", 10000);
    TestHost.confirmDialog();
    Intent login = shadowOf(page).getNextStartedActivity();
    // After the success dialog is confirmed, the login page opens with the new user id in its
    // query.
    assertEquals(MposApi.getPageUrl("Login/login.html?usrId=" + PHONE),
        login.getStringExtra(MPOSCordovaActivity.INIT_URL));
    assertEquals("pass55", server.state().user(PHONE).password);
  }

  @Test
  public void getBackPasswordSetsTheNewPassword() throws Exception {
    server.state().addUser(PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Login/forget.html");
    TestHost.openSession(page);
    // smsType 2 is what the page uses for password recovery; 1 was used for registration.
    Pages.exec(page, "UPServicePlugin", "getSmsCode", "[\"phone=" + PHONE + "&smsType=2\"]");
    String code = server.state().smsCodes.get(PHONE).code;
    Pages.exec(page, "UPServicePlugin", "verifySmsCode",
        "[\"phone=" + PHONE + "&smsType=2&smsCode=" + code + "&hasMchntCd=0\"]");

    Pages.call(page, "UPWebUserPlugin", "getBackPassword", "[\"password=new456\"]");
    TestHost.awaitDialog("密码重置成功", 10000);
    TestHost.confirmDialog();
    // Confirming the reset opens the login page with no usrId.
    assertEquals(MposApi.getPageUrl("Login/login.html"),
        shadowOf(page).getNextStartedActivity().getStringExtra(MPOSCordovaActivity.INIT_URL));
    assertEquals("new456", server.state().user(PHONE).password);
  }

  @Test
  public void resetPasswordChangesItAndClosesThePage() throws Exception {
    Pages.signIn(server, PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Setting/password.html");
    // A wrong old password gives errMessage "01,..." and leaves the password unchanged.
    assertEquals("F09 {\"errMessage\":\"01,原密码错误\"}", Pages.exec(page, "UPWebUserPlugin",
        "resetPassword", "[\"prePaswd=abc000&newPaswd=new789\"]"));

    Pages.call(page, "UPWebUserPlugin", "resetPassword", "[\"prePaswd=abc123&newPaswd=new789\"]");
    TestHost.awaitDialog("密码修改成功", 10000);
    TestHost.confirmDialog();
    // Confirming the success dialog closes the password page.
    assertTrue(page.isFinishing());
    assertEquals("new789", server.state().user(PHONE).password);
  }

  @Test
  public void changePhoneAsksThePasswordThenMovesTheAccount() throws Exception {
    String newPhone = "13900000009";
    Pages.signIn(server, PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Setting/phone.html");
    Pages.exec(page, "UPServicePlugin", "getSmsCode", "[\"phone=" + newPhone + "&smsType=4\"]");
    String code = server.state().smsCodes.get(newPhone).code;

    // changePhone first shows a dialog that asks for the current password.
    Pages.call(page, "UPWebUserPlugin", "changePhone",
        "[\"phone=" + newPhone + "&smsCode=" + code + "\"]");
    EditText password = (EditText) ShadowDialog.getLatestDialog().findViewById(268435459);
    // The wrong password is refused with a toast; the single IMU016 counted at the end shows that
    // no request was sent for it.
    password.setText("abc12");
    TestHost.confirmDialog();
    assertEquals("您输入的原始密码错误", ShadowToast.getTextOfLatestToast());
    password.setText("abc123");
    TestHost.confirmDialog();

    TestHost.awaitDialog("修改成功，请重新登录", 10000);
    TestHost.confirmDialog();
    assertEquals(MposApi.getPageUrl("Login/login.html?usrId=" + newPhone),
        shadowOf(page).getNextStartedActivity().getStringExtra(MPOSCordovaActivity.INIT_URL));
    // The account moves to the new phone with its password kept, and the old phone no longer has a
    // user.
    assertEquals("abc123", server.state().user(newPhone).password);
    assertNull(server.state().user(PHONE));
    assertEquals(1, server.state().received().stream().filter("user/IMU016"::equals).count());
  }
}
