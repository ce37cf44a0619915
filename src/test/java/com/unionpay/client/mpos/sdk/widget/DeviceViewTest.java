package com.unionpay.client.mpos.sdk.widget;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {

  private ReaderFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = ReaderFixture.signedIn();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  @Test
  public void choosingAReaderKeysBindsAndLoadsItThenUploadsItsOfflineTrades() throws Exception {
    assertEquals("ok", fixture.connect());
    ServerState state = fixture.server.state();
    ServerState.Terminal terminal = state.terminal(ReaderFixture.POS_SN);
    ReaderStandIn reader = fixture.reader;
    // The reader reports keys as hex text while the server keeps bytes, so the server side is
    // hex-encoded before comparing; the MAC and PIN keys follow the same pattern.
    assertEquals(ReaderCrypto.toHex(terminal.trackKey), reader.getTrackKey());
    assertEquals(ReaderCrypto.toHex(terminal.macKey), reader.getMacKey());
    assertEquals(ReaderCrypto.toHex(terminal.pinKey), reader.getPinKey());
    assertEquals(ReaderFixture.USER, terminal.boundTo);
    // The reader must have shown the binding prompt and then the user name, in that order.
    assertEquals(Arrays.asList("确认绑定设备？", ReaderFixture.USER), reader.getDisplayed());
    assertEquals(state.caKeys, reader.getCaParams());
    assertEquals(state.aids, reader.getAidParams());
    List<String> contactless = new ArrayList<>();
    for (String hex : reader.getContactlessParams()) {
      // Each contactless entry on the reader is hex of ASCII text; decoding it lets the list be
      // compared with the server's plain tables.
      contactless.add(new String(ReaderCrypto.hexToBytes(hex), StandardCharsets.US_ASCII));
    }
    List<String> tables = new ArrayList<>(Collections.singletonList(state.contactlessParams));
    tables.addAll(state.whiteListPages);
    tables.addAll(state.blackListPages);
    assertEquals(tables, contactless);
    assertEquals(5, terminal.loaded.size());

    // an offline trade on the reader: connecting it again uploads it, with no second binding
    reader.addOfflineRecord("6222021234567890123", "001", 1500);
    // Disconnecting and choosing the same reader again makes the second connection, and
    // awaitResult allows it up to 60 seconds.
    MainActivity screen = fixture.openDevice();
    ReaderFixture.disconnect(screen, ReaderFixture.READER);
    ReaderFixture.choose(screen, ReaderFixture.READER);
    assertEquals("ok", fixture.awaitResult(60000));
    assertEquals(0, reader.getOfflineRecordCount());
    assertEquals(1, terminal.offlineTrades.size());
    // IcDa must carry tag 9F02, length 06, and the 1500 from addOfflineRecord written as twelve
    // digits.
    assertTrue(terminal.offlineTrades.get(0).getString("IcDa").contains("9F0206000000001500"));
    // This counts term/IMA002 over both connections: one in total means the reconnect did not send
    // it again.
    assertEquals(1, Collections.frequency(state.received(), "term/IMA002"));
  }

  @Test
  public void aForcedUpdateLoadsTheServersFirmwareIntoTheReader() throws Exception {
    byte[] image = new byte[3000];
    new Random(7).nextBytes(image);
    ServerState state = fixture.server.state();
    state.firmware = image;
    state.firmwareVersion = "FW2.0";
    state.firmwareForced = true;
    fixture.startReader();
    ReaderFixture.choose(fixture.openDevice(), ReaderFixture.READER);
    // The forced update is announced in a dialog; the test confirms it and then waits up to 30
    // seconds for the dialog to report the download as done.
    assertTrue(TestHost.idleUntil(() -> String.valueOf(TestHost.dialogText()).contains("升级程序已就绪"), 20000));
    TestHost.confirmDialog();
    assertTrue(TestHost.idleUntil(() -> String.valueOf(TestHost.dialogText()).startsWith("下载完成"), 30000));
    assertArrayEquals(image, fixture.reader.getFirmware());
  }

  @Test
  public void aReaderErrorStopsTheConnectionAndIsShown() throws Exception {
    // After failWith("0202", 0x05), the screen must show the command-error dialog with (2-5), drop
    // the Bluetooth link and leave the terminal unbound on the server.
    fixture.startReader().failWith("0202", 0x05);
    ReaderFixture.choose(fixture.openDevice(), ReaderFixture.READER);
    TestHost.awaitDialog("设备指令执行错误(2-5)", 20000);
    assertFalse(MposController.isBluetoothConnected());
    assertNull(fixture.server.state().terminal(ReaderFixture.POS_SN).boundTo);
  }
}
