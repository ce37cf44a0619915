/*
 * Tests the login screen against the stub server. A good login fills SessionManager and the stored
 * phone, bad input is refused before anything is sent, and a wrong password comes back as a
 * dialog. Two links open the password screen in different modes. typeIn and openSession from
 * TestHost fill the form and prepare the screen, after which a test clicks login and waits for the
 * reply.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.widget.EditText;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.unionpay.client.mpos.TestHost.openSession;
import static com.unionpay.client.mpos.TestHost.typeIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestHost.WithServer {

  @Before
  public void setUp() throws Exception {
    // The session is a shared singleton, so it is reset to signed out before each test.
    SessionManager.getInstance().setLoggedIn(false);
  }

  @Test
  public void loginStoresTheSessionFields() throws Exception {
    // The new user gets level 2, so the test can check that the session copies usrLvl from the
    // reply.
    server.state().addUser("13800000001", "abc123").usrLvl = "2";
    LoginActivity login = typeIn("13800000001", "abc123");
    openSession(login);
    // Remember me is ticked, so the phone is written to preferences as usrid.
    login.findViewById(R.id.chkbox_remember).performClick();
    login.findViewById(R.id.btnLogin).performClick();

    // Login completes asynchronously, so the test waits for the session's logged-in flag.
    assertTrue(TestHost.idleUntil(() -> SessionManager.getInstance().isLoggedIn(), 10000));
    SessionManager session = SessionManager.getInstance();
    assertEquals("13800000001", session.getUserId());
    assertEquals("2", session.get("usrLvl"));
    // For a user with nothing set, UsrBussBmp comes back as twenty zeros and the check flag stays
    // unset.
    assertEquals("00000000000000000000", session.get("UsrBussBmp"));
    assertFalse(session.isCheckFlagSet());
    assertEquals("13800000001", PreferenceStore.getInstance().getString("usrid"));
    // the remembered phone is filled in next time
    LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertEquals("13800000001",
        ((EditText) again.findViewById(R.id.userName)).getText().toString());
  }

  @Test
  public void wrongInputIsRefusedBeforeSending() throws Exception {
    // Checks run in this order: empty field, then password of 6 to 16 letters, digits or
    // underscore (so "abc" fails), then the user name, which refuses "2380000000".
    typeIn("13800000001", "").findViewById(R.id.btnLogin).performClick();
    assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
    typeIn("13800000001", "abc").findViewById(R.id.btnLogin).performClick();
    assertEquals("密码应该输入6-16位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
    typeIn("2380000000", "abc123").findViewById(R.id.btnLogin).performClick();
    assertEquals("用户名输入有误", ShadowToast.getTextOfLatestToast());
    // None of the three inputs reached the server's login call user/IMU004.
    assertFalse(server.state().received().contains("user/IMU004"));
  }

  @Test
  public void wrongPasswordIsShownAndNotLoggedIn() throws Exception {
    server.state().addUser("13800000002", "abc123");
    LoginActivity login = typeIn("13800000002", "abc999");
    openSession(login);
    login.findViewById(R.id.btnLogin).performClick();
    // The reply comes asynchronously, so the test waits for the request before looking for the
    // error dialog.
    assertTrue(TestHost.idleUntil(
        () -> server.state().received().contains("user/IMU004"), 10000));
    TestHost.awaitDialog("用户名或密码错误", 10000);
    assertFalse(SessionManager.getInstance().isLoggedIn());
  }

  @Test
  public void registerAndForgotOpenThePasswordScreens() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.btnUserRegister).performClick();
    Intent register = TestHost.next(Passwd01Activity.class);
    // pwdType is 1 for register and 2 for forgotten password; it is read with default 0, so a
    // missing extra fails the check.
    assertEquals(1, register.getIntExtra("pwdType", 0));
    login.findViewById(R.id.btnForgetPWD).performClick();
    assertEquals(2, shadowOf(login).getNextStartedActivity().getIntExtra("pwdType", 0));
  }
}
