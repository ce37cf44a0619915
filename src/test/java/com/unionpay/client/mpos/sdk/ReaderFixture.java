package com.unionpay.client.mpos.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController;
import com.unionpay.client.mpos.sdk.common.PluginFinishCallback;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.ActionDispatcher;
import com.unionpay.client.mpos.sdk.widget.BaseViewManager;
import com.unionpay.client.mpos.sdk.widget.DeviceView;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

/**
 * For tests: the server stand-in with a user, the app initialized (ActionDispatcher.initPlugin
 * "B") and signed in as that user, and a reader stand-in chosen on the device screen
 * (ActionDispatcher.openDevice → DeviceView → TransServer CONNECT). After connect() returns "ok"
 * the reader holds the working keys the server issued for it, is bound to the user, has the
 * server's tables, and the app keeps it as its device (PreferenceStore deviceAddress/deviceName).
 */
public final class ReaderFixture {
  public static final String USER = "13800000001";
  public static final String PASSWORD = "abc12345";
  public static final String READER = "UP-mPOS";
  public static final String ADDRESS = "00:11:22:33:44:55";
  /** the serial the reader stand-in reports */
  public static final String POS_SN = "UPSN00000000000000000001";

  public final StubServer server;
  public final Activity host;
  public final ActionDispatcher dispatcher;
  public ReaderStandIn reader;
  /** what the openDevice callback got: "ok", "cancel" or "error <code> <msg>"; null before */
  public final AtomicReference<String> result = new AtomicReference<>();

  private ReaderFixture(StubServer server, Activity host, ActionDispatcher dispatcher) {
    this.server = server;
    this.host = host;
    this.dispatcher = dispatcher;
  }

  /**
   * Each test has a new Bluetooth adapter and no screens, but the SDK's singletons outlive it in
   * the JVM: drops the reader link (BluetoothController, MposController and its commands,
   * TransServer.deviceConnected) and the screen stack (BaseViewManager) a previous test made.
   * Call first in @Before.
   */
  public static void reset() {
    MposController.disconnectBluetooth();
    ReflectionHelpers.setStaticField(BluetoothController.class, "instance", null);
    ReflectionHelpers.setStaticField(MposController.class, "instance", null);
    ReflectionHelpers.setStaticField(MposController.class, "bluetooth", null);
    ReflectionHelpers.setStaticField(MposController.class, "command", null);
    // as the application does at its start, so a late message of an earlier test finds a reader link
    MposController.getInstance(RuntimeEnvironment.getApplication());
    ReflectionHelpers.setStaticField(BaseViewManager.class, "viewManager", null);
    TransServer.deviceConnected = false;
  }

  /** Server up, user added, app initialized and signed in; no reader yet. */
  public static ReaderFixture signedIn() throws Exception {
    reset();
    TestHost.phone();
    StubServer server = TestHost.server();
    server.state().addUser(USER, PASSWORD);
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    ActionDispatcher dispatcher = TestHost.initPlugin(host);
    AtomicReference<String> answer = new AtomicReference<>();
    SessionManager.getInstance().setUserId(USER);
    NetworkRequest login = MposApi.getInstance().login(USER, PASSWORD).setRequestId(1001);
    SessionManager.getInstance().sendRequest(login, new ApiRequest(1001, new ApiCallbacks() {
      public void codeErrorRsp(int id, Map<String, Object> r) {
        answer.set((String) r.get("code"));
      }

      public void codeSuccessRsp(int id, Map<String, Object> r) {
        answer.set("00");
      }

      public void httpErrorHappened(int id, VolleyError e) {
        answer.set("http");
      }

      public boolean preProcessResponse(int id, Map<String, Object> r) {
        return true;
      }

      public void timeoutResponse(int id) {
        answer.set("timeout");
      }
    }));
    assertTrue(TestHost.idleUntil(() -> "00".equals(answer.get()), 10000));
    return new ReaderFixture(server, host, dispatcher);
  }

  public ReaderStandIn startReader() {
    reader = new ReaderStandIn(RuntimeEnvironment.getApplication(), READER, ADDRESS).start();
    return reader;
  }

  /** openDevice and the device screen it starts (DeviceView in the SDK's MainActivity). */
  public MainActivity openDevice() throws Exception {
    result.set(null);
    dispatcher.openDevice(true, new PluginFinishCallback() {
      public void onCancel() {
        result.set("cancel");
      }

      public void onError(int code, String msg) {
        result.set("error " + code + " " + msg);
      }

      public void onSuccess(Map<String, Object> map) {
        result.set("ok");
      }
    });
    return openScreens();
  }

  /** The SDK screen an SDK call started. */
  public static MainActivity openScreens() throws Exception {
    return TestHost.open(MainActivity.class).get();
  }

  /** Waits until the scan lists the reader among the found devices, then taps its "连接". */
  public static void choose(Activity screen, String name) throws Exception {
    tap(screen, name, "连接");
  }

  /**
   * Taps "断开" on the connected reader's row. The reader stand-in then needs a moment to offer
   * a new connection (Robolectric gives one shared socket per device until it is renewed).
   */
  public static void disconnect(Activity screen, String name) throws Exception {
    tap(screen, name, "断开");
    assertTrue(TestHost.idleUntil(() -> !MposController.isBluetoothConnected(), 5000));
    TestHost.idleUntil(() -> false, 300);
  }

  /** Taps the action ("连接" or "断开") of the device screen's row for the named reader. */
  private static void tap(Activity screen, String name, String action) throws Exception {
    ListView list = (ListView) screen.findViewById(DeviceView.id.lvDevice);
    View[] row = new View[1];
    assertTrue(name + " " + action, TestHost.idleUntil(() -> {
      ListAdapter adapter = list.getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
        View view = adapter.getView(i, null, list);
        TextView text = (TextView) view.findViewById(0x100000);
        TextView state = (TextView) view.findViewById(0x100001);
        if (text != null && name.contentEquals(text.getText()) && action.contentEquals(state.getText())) {
          row[0] = view;
          return true;
        }
      }
      return false;
    }, 15000));
    row[0].findViewById(0x100002).performClick();
  }

  /**
   * Runs the screens until the openDevice callback is called, answering the offline-trade
   * question with "立即上送"; the callback's result, null if none came in time.
   */
  public String awaitResult(long millis) throws Exception {
    TestHost.idleUntil(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      View upload = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(268435461);
      if (upload instanceof TextView && "立即上送".contentEquals(((TextView) upload).getText())) {
        upload.performClick();
      }
      return result.get() != null;
    }, millis);
    return result.get();
  }

  /** Reader started, chosen on the device screen and connected; the openDevice result. */
  public String connect() throws Exception {
    if (reader == null) {
      startReader();
    }
    choose(openDevice(), READER);
    return awaitResult(60000);
  }

  public void stop() {
    // the app drops its link first, as its own disconnect does, so the reader's end reaches no
    // listener of this test after it
    MposController.disconnectBluetooth();
    if (reader != null) {
      reader.stop();
    }
    server.stop();
  }
}
