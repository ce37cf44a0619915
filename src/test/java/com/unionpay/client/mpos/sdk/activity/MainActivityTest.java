/*
 * Drives the SDK's MainActivity through plugin calls on a TradeFixture, which has already
 * initialized the plugin and stored the reader as the app's device. Each test starts a call and
 * waits until the reader has logged command 0304 before it acts on the screen. The first test
 * presses back on the card screen and checks that the activity ends, Bluetooth drops and the
 * callback gets code 01. The second turns off the location providers, checks the warning dialog,
 * then delivers a GPS fix through the wrapper's handler and reads the stored coordinates from
 * SessionManager.
 */
package com.unionpay.client.mpos.sdk.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.common.LocationManagerWrapper;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.TradeFixture;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.widget.SwipCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's screen host: back on the top view, and location polling for the plugin (appType C). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * A new fixture is built before each test, so every test gets a fresh server, plugin and reader,
   * and tearDown stops all three.
   */
  private TradeFixture f;

  @Before
  public void setUp() throws Exception {
    f = new TradeFixture();
  }

  @After
  public void tearDown() {
    f.stop();
  }

  @Test
  public void backOnTheCardScreenEndsTheActivityAndDropsTheReader() throws Exception {
    // No card is presented, so the flow is expected to stay on SwipCardView once 0304 has reached
    // the reader.
    f.plugin.startConsume("12.34", TradeFixture.ORDER, f.callback);
    MainActivity screen = f.open(() -> f.reader.getCommands().contains("0304"));
    assertTrue(TradeFixture.showing(SwipCardView.class));
    // Back on the top view ends the whole activity instead of popping one view, and the call
    // reports code 01 with an empty message, which the fixture records as "01 " with a trailing
    // space.
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
    assertFalse(MposController.isBluetoothConnected());
    assertEquals("01 ", f.await(5000));
  }

  @Test
  public void thePluginsScreenPollsTheLocation() throws Exception {
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    ShadowLocationManager shadow = shadowOf(manager);
    // With both providers off, opening the screen has no location source, and locationDialog must
    // be showing with the enable-location message.
    shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    f.plugin.startBalance(f.callback);
    MainActivity screen = f.open(() -> f.reader.getCommands().contains("0304"));
    android.app.Dialog dialog = ReflectionHelpers.getField(screen, "locationDialog");
    assertTrue(dialog.isShowing());
    assertEquals("无法获取位置信息,请开启定位服务（GPS、WLAN和移动网络模式）",
        ((android.widget.TextView) dialog.findViewById(268435459)).getText().toString());
    LocationManagerWrapper wrapper = LocationManagerWrapper.getInstance(screen);
    // A non-null pollThread shows the wrapper began polling when the screen opened.
    assertNotNull(ReflectionHelpers.getField(wrapper, "pollThread"));
    // The GPS provider is turned on and given a last known fix first, so the handler message sent
    // below finds a location without waiting for the thread.
    shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.2304);
    fix.setLongitude(121.4737);
    shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    // the poll thread's message, due every five minutes
    ((Handler) ReflectionHelpers.getField(wrapper, "handler")).sendEmptyMessage(1);
    // The coordinates are stored as strings, and longitude is checked only by prefix; latitude
    // 31.2304 is expected as "031.230400", padded to three integer digits and six decimals.
    assertTrue(TestHost.idleUntil(() -> SessionManager.getInstance().getString("longitude") != null
        && SessionManager.getInstance().getString("longitude").startsWith("121.4737"), 5000));
    assertEquals("031.230400", SessionManager.getInstance().getString("latitude"));
    screen.onBackPressed();
  }
}
