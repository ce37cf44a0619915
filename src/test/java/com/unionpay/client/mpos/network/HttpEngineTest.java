/*
 * Sends server calls through the app's HTTP stack to the stub server. It covers initPlugin's key
 * set-up, login storing the user's business and fees, server and network errors shown as dialogs,
 * a request timing out, and ResendManager replaying stored requests. Each test starts with PHONE
 * registered under PASSWORD and calls initPlugin first, because that first request sets up the
 * session key shared with the server.
 */
package com.unionpay.client.mpos.network;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.ResendManager;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.XDesUtils;
import com.unionpay.cordova.MPOSCordovaActivity;
import com.unionpay.stub.server.XDesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server jobs through the real HttpEngine, the SDK and the login screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest extends TestHost.WithServer {
  private static final String PHONE = "13800000000";
  private static final String PASSWORD = "abc123";

  @Before
  public void setUp() throws Exception {
    server.state().addUser(PHONE, PASSWORD);
  }

  /** Types the user and password into the login screen and taps login. */
  private static void login(String password) {
    TestHost.typeIn(PHONE, password).findViewById(R.id.btnLogin).performClick();
  }

  @Test
  public void keySetUpInstallsTheSessionKey() throws Exception {
    TestHost.initPlugin(RuntimeEnvironment.getApplication());
    // initPlugin makes exactly one request, user/initialize.
    assertEquals(Arrays.asList("user/initialize"), server.state().received());
    // the app and the server now share the session key: a field travels both ways
    String cookie = SessionManager.getInstance().getSessionId();
    // The session id has the form name=value; the part after the first '=' looks up the server's
    // session and its key.
    byte[] key = server.state().session(cookie.substring(cookie.indexOf('=') + 1)).key;
    // Encrypting on the app and decrypting on the server, then the reverse, checks that both sides
    // hold the same key.
    assertEquals(PHONE, XDesCipher.decrypt(key, XDesUtils.getInstance().encrypt(PHONE)));
    assertEquals("张三", XDesUtils.getInstance().decrypt(XDesCipher.encrypt(key, "张三")));
  }

  @Test
  public void loginStoresTheUsersBusinessAndFees() throws Exception {
    TestHost.initPlugin(RuntimeEnvironment.getApplication());
    login(PASSWORD);
    SessionManager session = SessionManager.getInstance();
    // Login completes asynchronously, so the test waits up to 10 s for isLoggedIn.
    assertTrue(TestHost.idleUntil(session::isLoggedIn, 10000));
    // The new user has a business bitmap of twenty zeros and level 1, and the fees are stored
    // already formatted with 元.
    assertEquals("00000000000000000000", session.getString("UsrBussBmp"));
    assertEquals("1", session.getString("usrLvl"));
    assertEquals("2.00元", session.getString("RealPayFee"));
    assertEquals("1.00元", session.getString("PrepaidFee"));
    assertEquals("5000.00", session.getString("fmrMaxAt"));
  }

  @Test
  public void serverErrorsReachTheScreen() throws Exception {
    TestHost.initPlugin(RuntimeEnvironment.getApplication());
    // a wrong password: codeErrorRsp shows the server's message
    login("wrong1");
    TestHost.awaitDialog("用户名或密码错误", 10000);
    assertFalse(SessionManager.getInstance().isLoggedIn());
    // an expired session (X5): onSessionInvalidate, whose confirm opens the login page
    server.state().expireSessions();
    login(PASSWORD);
    TestHost.awaitDialog("会话已失效，请重新登录", 10000);
    // Confirming the dialog opens the login page in the web container.
    TestHost.confirmDialog();
    TestHost.next(MPOSCordovaActivity.class);
    // no server: httpErrorHappened
    server.stop();
    login(PASSWORD);
    TestHost.awaitDialog("网络错误，请确认网络连接状态", 10000);
  }

  @Test
  public void silentServerTimesOutAfterSixtySeconds() throws Exception {
    TestHost.initPlugin(RuntimeEnvironment.getApplication());
    // accepts connections (the backlog) and never answers
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      MposApi.baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
          + silent.getLocalPort();
      login(PASSWORD);
      // The dialog appears after the client's 60 s timeout; the 75 s wait leaves a margin.
      TestHost.awaitDialog("网络超时，请确认网络连接状态", 75000);
    }
  }

  @Test
  public void resendManagerResendsEachStoredRequest() throws Exception {
    TestHost.initPlugin(RuntimeEnvironment.getApplication());
    ResendManager resend = ResendManager.getInstance();
    // Two identical login requests are stored, chained because addRequest returns the manager.
    resend.addRequest(MposApi.getInstance().login(PHONE, PASSWORD))
        .addRequest(MposApi.getInstance().login(PHONE, PASSWORD));
    // Builds one send time per stored request, here 2, from the start time given.
    resend.resendWithTimes(StringUtils.splitTimeList("20240101120000", resend.size()));
    // Three requests in all: initPlugin's initialize and the two resent logins.
    TestHost.idleUntil(() -> server.state().received().size() == 3, 5000);
    assertEquals(Arrays.asList("user/initialize", "user/IMU004", "user/IMU004"),
        server.state().received());
    // After resending, the store is empty.
    assertEquals(0, resend.size());
  }
}
