/*
 * Tests the plugin's reader calls, none of which starts a trade. setUp initializes the plugin as
 * TradeFixture does but never stores the reader as the app's device, so a call that needs a reader
 * opens the device screen and choose taps the reader by name. The callback writes "code msg" into
 * an AtomicReference, which await polls while idling, and tests clear it between calls. The checks
 * cover the commands the reader received, the server requests, the issued MAC key, and the message
 * for each failure: empty text, no printer, a command error, paper out and a reader that never
 * answers.
 */
package com.unionpay.client.mpos.sdk.common;

import android.app.Activity;

import com.unionpay.client.mpos.TestHost;
import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.reader.ReaderStandIn;
import com.unionpay.stub.server.ServerState;
import com.unionpay.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The plugin's reader calls: choosing a reader (full and simple) and printing custom text. */
@RunWith(RobolectricTestRunner.class)
public class MPOSPluginReaderTest {

  private StubServer server;
  private ReaderStandIn reader;
  private Activity host;
  private MPOSPlugin plugin;
  /**
   * An AtomicReference, so the value the callback writes is seen by await's polling.
   */
  private final AtomicReference<String> result = new AtomicReference<>();
  private final ResultCallback callback = (code, msg) -> result.set(code + " " + msg);

  @Before
  public void setUp() throws Exception {
    ReaderFixture.reset();
    TestHost.phone();
    server = TestHost.server();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = MPOSPlugin.getInstance(host);
    plugin.initialize("com.example.shop", "3082A1", "898100012340001", callback);
    // Initialization must report 00 before any reader call; the result is then cleared so the next
    // await waits for a new callback instead of returning the init message.
    assertEquals("00 初始化成功", await(10000));
    result.set(null);
    reader = new ReaderStandIn(RuntimeEnvironment.getApplication(), ReaderFixture.READER,
        ReaderFixture.ADDRESS).start();
  }

  @After
  public void tearDown() {
    MposController.disconnectBluetooth();
    reader.stop();
    server.stop();
  }

  private String await(long millis) throws Exception {
    // The outcome of idleUntil is ignored here, so a timeout shows up as a null or stale value in
    // the caller's assertEquals.
    TestHost.idleUntil(() -> result.get() != null, millis);
    return result.get();
  }

  /** Taps the reader on the device screen the plugin call opened. */
  private void choose() throws Exception {
    ReaderFixture.choose(ReaderFixture.openScreens(), ReaderFixture.READER);
  }

  @Test
  public void devChooseConnectsAndKeysTheReaderWithNoUserToBind() throws Exception {
    // With the full chooser, the key the reader holds must equal the terminal's MAC key on the
    // server in hex, so keys were loaded. boundTo stays null and 0207 never reaches the reader, so
    // no user is bound.
    plugin.startDevChoose(callback);
    choose();
    assertEquals("00 ", await(30000));
    ServerState.Terminal terminal = server.state().terminal(ReaderFixture.POS_SN);
    assertEquals(ReaderCrypto.toHex(terminal.macKey), reader.getMacKey());
    assertNull(terminal.boundTo);
    assertFalse(reader.getCommands().contains("0207"));
  }

  @Test
  public void simpleChooserConnectsAndReadsTheVersionOnly() throws Exception {
    // With the simple chooser, exactly 0101 and then 010A reach the reader, and user/IMU019 is the
    // only server request; the link stays up afterwards.
    plugin.startSimpleDevChoose(callback);
    choose();
    assertEquals("00 ", await(15000));
    assertTrue(MposController.isBluetoothConnected());
    assertEquals(Arrays.asList("0101", "010A"), reader.getCommands());
    assertEquals(Collections.singletonList("user/IMU019"), server.state().received());
  }

  @Test
  public void printsCustomTextOnTheReader() throws Exception {
    plugin.startPrintCustom("商户存根 金额: 12.34", callback);
    choose();
    assertEquals("00 打印成功", await(20000));
    assertEquals(Collections.singletonList("商户存根 金额: 12.34"), reader.getPrinted());
  }

  @Test
  public void printRefusesEmptyTextAndAReaderWithoutPrinter() throws Exception {
    // Empty text is refused at once with code 09, before any screen opens, so result is read
    // directly with no await and no choose.
    plugin.startPrintCustom("", callback);
    assertEquals("09 打印数据为空", result.get());
    result.set(null);
    // With the printer turned off, the refusal comes only after connecting, as code 11, and 0801
    // is never sent.
    reader.setPrinter(false);
    plugin.startPrintCustom("x", callback);
    choose();
    assertEquals("11 设备不支持打印", await(15000));
    assertFalse(reader.getCommands().contains("0801"));
  }

  @Test
  public void readerErrorsReachTheCallback() throws Exception {
    // The reader answers 0801 with error 0x21, and the message shows it as (2-33), since 0x21 is
    // 33 in decimal.
    reader.failWith("0801", 0x21);
    plugin.startPrintCustom("x", callback);
    choose();
    assertEquals("99 设备指令执行错误(2-33)", await(20000));
    result.set(null);
    reader.clearFailure();
    // This call has no choose: the link from the previous call is reused, the reader reports paper
    // out, and nothing is printed.
    reader.setPaperOut(true);
    plugin.startPrintCustom("x", callback);
    assertEquals("99 打印机缺纸", await(10000));
    assertTrue(reader.getPrinted().isEmpty());
  }

  @Test
  public void aReaderThatDoesNotAnswerTimesOut() throws Exception {
    // The link is opened first with the simple chooser so the print call goes straight to the
    // reader; once the reader is silenced, the call ends with code 99 and the send-failure message
    // instead of hanging.
    plugin.startSimpleDevChoose(callback);
    choose();
    assertEquals("00 ", await(15000));
    result.set(null);
    reader.setSilent(true);
    plugin.startPrintCustom("x", callback);
    assertEquals("99 发送请求失败", await(15000));
  }
}
