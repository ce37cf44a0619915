package com.unionpay.client.mpos;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.stub.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start need around the app: the phone's state and the server stand-in. */
public final class TestHost {

  private TestHost() {
  }

  /** A phone on Wi-Fi has DHCP info; Robolectric leaves it null, and the app reads it. */
  public static void phone() {
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setDhcpInfo(new DhcpInfo());
  }

  /** The server stand-in on the port that the app's url.properties names. */
  public static StubServer server() throws Exception {
    return new StubServer().start(Uri.parse(MposApi.baseUrl).getPort());
  }

  /** Runs the main looper until the condition holds or the time runs out; true if it held. */
  public static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition, long millis)
      throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
