package com.unionpay.client.mpos.sdk;

import android.app.Activity;
import android.view.View;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.common.MPOSPlugin;
import com.unionpay.client.mpos.sdk.common.ResultCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.widget.BaseView;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.TradeResultView;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * For the plugin's card trades: the server stand-in, the plugin initialized by a caller activity
 * (MPOSPlugin.initialize, appType "C"), and a reader stand-in the app keeps as its device
 * (PreferenceStore deviceAddress), so a trade connects to it by TransServer's short path and
 * first loads the working keys the server issues (IMA003).
 */
public final class TradeFixture {
  public static final String PAN = "6222021234567890128";
  public static final String PIN = "123456";
  public static final String ORDER = "ORD20250101000000000000000000000001";

  public final StubServer server;
  public final Activity host;
  public final MPOSPlugin plugin;
  public final ReaderStandIn reader;
  /** the last "code msg" the plugin's callback got; null before */
  public volatile String result;
  public final ResultCallback callback = (code, msg) -> result = code + " " + msg;

  public TradeFixture() throws Exception {
    this(true);
  }

  /** remembered: the reader is the app's device already, and the server has the card PAN. */
  public TradeFixture(boolean remembered) throws Exception {
    ReaderFixture.reset();
    TestHost.phone();
    server = TestHost.server();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = MPOSPlugin.getInstance(host);
    plugin.initialize("com.example.shop", "3082A1", "898100012340001", callback);
    assertEquals("00 初始化成功", await(10000));
    result = null;
    reader = new ReaderStandIn(RuntimeEnvironment.getApplication(), ReaderFixture.READER,
        ReaderFixture.ADDRESS).start();
    if (remembered) {
      PreferenceStore.getInstance().init(host).putString("deviceAddress", ReaderFixture.ADDRESS);
      PreferenceStore.getInstance().putString("deviceName", ReaderFixture.READER);
      TransServer.setParamsUpdateFlag();
      server.state().addCard(PAN, PIN, 100000);
    }
  }

  public String await(long millis) throws Exception {
    TestHost.idleUntil(() -> result != null, millis);
    return result;
  }

  /** Opens the SDK screen a plugin call started and runs until the condition holds. */
  public MainActivity open(Callable<Boolean> until) throws Exception {
    MainActivity screen = ReaderFixture.openScreens();
    assertTrue(TestHost.idleUntil(until, 30000));
    return screen;
  }

  public static BaseView top() {
    return BaseViewManager.getInstance().getLastView();
  }

  public static boolean showing(Class<?> view) {
    return view.isInstance(top());
  }

  public static void click(int id) {
    View view = top().findViewById(id);
    assertTrue(view.isEnabled() && view.getVisibility() == View.VISIBLE);
    view.performClick();
  }

  /** Prints the receipt on the result screen (upload, then IMT020 and 0801) and taps 完成. */
  public void printAndFinish() throws Exception {
    int printed = reader.getPrinted().size();
    click(TradeResultView.id.btnPrint);
    assertTrue(TestHost.idleUntil(() -> reader.getPrinted().size() > printed
        && "打印成功".equals(TestHost.dialogText()), 15000));
    click(BaseView.id.btnTitleRight);
  }

  public void stop() {
    MposController.disconnectBluetooth();
    reader.stop();
    server.stop();
  }
}
