/*
 * Robolectric tests that open MPOSCordovaActivity pages served by the stub server and reach the
 * native plugins (UI, function, encrypt, merchant, message, register, service) the way the bridge
 * does. Pages.call hands PluginManager a new callback id, and Pages.exec or Pages.result then
 * reads that id's packed answer from the web view's message queue. Answers are compared as
 * "<S|F><keep><status> <payload>" strings. In "S01 sOK", S is success, 0 is keepCallback off, 1 is
 * the OK status, and the "s" marks a string payload. "F09" is Cordova's ERROR status and "F07" is
 * INVALID_ACTION. Since the class extends TestHost.WithServer, server is the stub the page URLs
 * point at.
 */
package com.unionpay.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioGroup;

import com.unionpay.client.mpos.MainActivity;
import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.widget.takepicture.ImageGridActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResults;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CordovaPageTest extends TestHost.WithServer {
  private static final String PHONE = "13800000028";

  @Test
  public void pageOpensItsInitUrl() {
    MPOSCordovaActivity page = Pages.open("Login/login.html");
    // The shadow web view records the last URL it loaded, which shows that the activity loaded the
    // initUrl extra Pages.open put in.
    assertEquals(MposApi.getPageUrl("Login/login.html"),
        shadowOf(PluginResults.webView(page)).getLastLoadedUrl());
    // Page URLs resolve to the local stub server's port, so page loads reach the test's own
    // server.
    assertTrue(MposApi.getPageUrl("Login/login.html").startsWith("http://127.0.0.1:" + server.getPort()));
  }

  @Test
  public void uiPluginShowsToastAlertAndLoading() throws Exception {
    MPOSCordovaActivity page = Pages.open("Service/service.html");
    // Plugin arguments are a one-element JSON array holding a query-like "key=value&key=value"
    // string.
    assertEquals("S01 sOK", Pages.exec(page, "UPUIPlugin", "showToast", "[\"message=已保存\"]"));
    assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    assertEquals("S01 sOK", Pages.exec(page, "UPUIPlugin", "showAlert", "[\"message=请确认\"]"));
    assertEquals("请确认", TestHost.dialogText());
    assertEquals("S01 sOK", Pages.exec(page, "UPUIPlugin", "showLoading", "[\"message=加载中\"]"));
    assertEquals("加载中", TestHost.dialogText());
    assertEquals("S01 sOK", Pages.exec(page, "UPUIPlugin", "dismissLoading", "[]"));
    // Once dismissLoading has closed the loading dialog, no dialog text is left to read.
    assertNull(TestHost.dialogText());
    // An empty argument array is refused with status 9. The message for showLoading names
    // 'showLoadingDialog', so the action name inside a message can differ from the name that was
    // called.
    assertEquals("F09 sMissing arguments when calling 'showToast' action.",
        Pages.exec(page, "UPUIPlugin", "showToast", "[]"));
    assertEquals("F09 sMissing arguments when calling 'showLoadingDialog' action.",
        Pages.exec(page, "UPUIPlugin", "showLoading", "[]"));
  }

  @Test
  public void openNewPageStartsAPageOnTheUrl() throws Exception {
    MPOSCordovaActivity page = Pages.open("Service/service.html");
    String url = MposApi.getPageUrl("Service/information.html");
    assertEquals("S01 sOK", Pages.exec(page, "UPUIPlugin", "openNewPage",
        "[\"pageURL=" + url + "&title=商户信息\"]"));
    // Only the started intent is checked here; the new page is never built.
    Intent next = shadowOf(page).getNextStartedActivity();
    assertEquals(url, next.getStringExtra("initUrl"));
    assertEquals("商户信息", next.getStringExtra("initCordovaTitle"));
  }

  @Test
  public void pageForResultAnswersTheOpenerWhenItFinishes() throws Exception {
    MPOSCordovaActivity opener = Pages.open("Merchant/open.html");
    String url = MposApi.getPageUrl("Merchant/bank.html");
    // call is used rather than exec because this id is answered only when the bank page finishes,
    // so waiting here would time out.
    String id = Pages.call(opener, "UPUIPlugin", "openNewPageForResult", "[\"pageURL=" + url + "\"]");
    Intent intent = shadowOf(opener).getNextStartedActivity();
    // Building the second activity from the captured intent gives it its own bridge with the queue
    // turned on.
    MPOSCordovaActivity bankPage = Pages.open(intent);
    assertEquals(url, shadowOf(PluginResults.webView(bankPage)).getLastLoadedUrl());

    // The key=value pairs passed to finishPageWithResult come back as the fields of a JSON object
    // on the opener's callback.
    Pages.call(bankPage, "UPUIPlugin", "finishPageWithResult", "[\"bnkcode=102100&lname=工商银行\"]");
    assertTrue(bankPage.isFinishing());
    // The answer is read with the id from the first call, on the opener's view; substring(4) drops
    // "S01 " and leaves the JSON object.
    JSONObject result = new JSONObject(Pages.result(PluginResults.webView(opener), id).substring(4));
    assertEquals("102100", result.getString("bnkcode"));
    assertEquals("工商银行", result.getString("lname"));
  }

  /** UPFunctionPlugin startCamera: SelectPicture opens the camera through ImageGridActivity. */
  @Test
  public void startCameraAnswersThePhoto() throws Exception {
    MPOSCordovaActivity page = Pages.open("Merchant/open.html");
    // With external storage unmounted, startCamera queues no result and starts no activity; it
    // only shows a toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // resultNow idles the main looper once, then returns null because nothing was queued for this
    // id.
    assertNull(Pages.resultNow(PluginResults.webView(page),
        Pages.call(page, "UPFunctionPlugin", "startCamera", "[]")));
    assertNull(shadowOf(page).getNextStartedActivity());
    assertEquals("未检测到存储", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Granting CAMERA up front means the second call goes straight on to the picker.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    String id = Pages.call(page, "UPFunctionPlugin", "startCamera", "[]");
    Intent grid = TestHost.next(ImageGridActivity.class);
    ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, grid).setup().get();
    // the camera app takes the photo, then the crop app crops it in place
    Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
    // The photo path comes from the capture intent's EXTRA_OUTPUT, and a real JPEG is written
    // there before the result is delivered.
    File photo = new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The capture result carries no data intent, so the picker has to find the photo through the
    // EXTRA_OUTPUT path.
    shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
    Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
    assertEquals("com.android.camera.action.CROP", crop.getAction());
    // After the crop result the picker answers the page's callback and finishes.
    shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, null);

    String result = Pages.result(PluginResults.webView(page), id);
    assertTrue(result, result.startsWith("S01 "));
    // The answer is a JSON object whose imageString is not empty.
    assertFalse(new JSONObject(result.substring(4)).getString("imageString").isEmpty());
    assertTrue(picker.isFinishing());
  }

  @Test
  public void encryptAndDecryptUseTheSessionKey() throws Exception {
    MPOSCordovaActivity page = Pages.open("Service/service.html");
    // A session is opened first because encrypt and decrypt use the session key.
    TestHost.openSession(page);
    String cipher = Pages.exec(page, "UPEncryptPlugin", "encrypt", "[\"6222020000000001\"]");
    assertTrue(cipher, cipher.startsWith("S01 s"));
    assertNotEquals("S01 s6222020000000001", cipher);
    // substring(5) drops "S01 s" and leaves the cipher text; decrypting it must give back the
    // original card number.
    assertEquals("S01 s6222020000000001", Pages.exec(page, "UPEncryptPlugin", "decrypt",
        "[\"" + cipher.substring(5) + "\"]"));
  }

  @Test
  public void merchantMessageAndRegisterPluginsAnswer() throws Exception {
    // signIn adds the user to the server when missing, then logs in through the login page.
    Pages.signIn(server, PHONE, "abc123");
    MPOSCordovaActivity page = Pages.open("Service/service.html");
    // With no apps on the server, getDatas fails with status 9 and a JSON errMessage of the form
    // "code,message".
    assertEquals("F09 {\"errMessage\":\"02,应用不存在\"}",
        Pages.exec(page, "MerchantPlugin", "getDatas", "[]"));
    // The app is added after the page is open, and the next call sees it, so getDatas asks the
    // server on each call.
    server.state().apps.add(new JSONObject().put("appId", "003").put("appName", "商户服务"));
    // The payload is JSON text sent as a string ("s" followed by "{").
    assertTrue(Pages.exec(page, "MerchantPlugin", "getDatas", "[]").matches("S01 s\\{.*\"appName\":\"商户服务\".*"));
    assertTrue(Pages.exec(page, "MessagePlugin", "getDatas", "[]").matches("S01 s\\{.*\"appName\":\"商户服务\".*"));
    // regist is accepted and answers nothing; an unknown action is refused
    assertNull(Pages.resultNow(PluginResults.webView(page),
        Pages.call(page, "RegisterPlugin", "regist", "[]")));
    assertEquals("F07 sInvalid action", Pages.exec(page, "RegisterPlugin", "other", "[]"));
  }

  @Test
  public void shopTabShowsTheServicePageInItsView() throws Exception {
    // usrBussBmp is set on the server record before sign-in, so the login reply carries it.
    server.state().addUser(PHONE, "abc123").usrBussBmp = "10000000000000000000";
    Pages.signIn(server, PHONE, "abc123");
    SessionManager.getInstance().setLockEnabled(false);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((RadioGroup) main.findViewById(R.id.tab_host)).check(R.id.tab_shop);
    // The service view is created only after the tab is checked, so the test waits up to 5000 ms
    // for it to appear.
    TestHost.idleUntil(() -> main.findViewById(R.id.kLineView) != null, 5000);

    MPOSCordovaView view = (MPOSCordovaView) main.findViewById(R.id.kLineView);
    assertEquals(MposApi.getPageUrl("Service/service.html"), shadowOf(view).getLastLoadedUrl());
    // This view is not an activity's appView, so its queue has to be turned on directly.
    PluginResults.enable(view);
    String id = Pages.call((CordovaWebView) view, "UPServicePlugin", "getKLine", "[]");
    // No trades are recorded, so userCount is empty; a JSON object payload has no "s" marker.
    assertEquals("S01 {\"userCount\":[]}", Pages.result(view, id));
  }
}
