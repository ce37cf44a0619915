package com.unionpay.client.mpos.sdk.common;

import com.unionpay.client.mpos.sdk.ReaderFixture;
import com.unionpay.client.mpos.sdk.TradeFixture;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.stub.common.ReaderCrypto;
import com.unionpay.stub.server.ServerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The plugin's reader calls: choosing a reader (full and simple) and printing custom text. */
@RunWith(RobolectricTestRunner.class)
public class MPOSPluginReaderTest {

  private TradeFixture f;

  @Before
  public void setUp() throws Exception {
    f = new TradeFixture(false);
  }

  @After
  public void tearDown() {
    f.stop();
  }

  /** Taps the reader on the device screen the plugin call opened. */
  private void choose() throws Exception {
    ReaderFixture.choose(ReaderFixture.openScreens(), ReaderFixture.READER);
  }

  @Test
  public void devChooseConnectsAndKeysTheReaderWithNoUserToBind() throws Exception {
    f.plugin.startDevChoose(f.callback);
    choose();
    assertEquals("00 ", f.await(30000));
    ServerState.Terminal terminal = f.server.state().terminal(ReaderFixture.POS_SN);
    assertEquals(ReaderCrypto.toHex(terminal.macKey), f.reader.getMacKey());
    assertNull(terminal.boundTo);
    assertFalse(f.reader.getCommands().contains("0207"));
  }

  @Test
  public void simpleChooserConnectsAndReadsTheVersionOnly() throws Exception {
    f.plugin.startSimpleDevChoose(f.callback);
    choose();
    assertEquals("00 ", f.await(15000));
    assertTrue(MposController.isBluetoothConnected());
    assertEquals(Arrays.asList("0101", "010A"), f.reader.getCommands());
    assertEquals(Collections.singletonList("user/IMU019"), f.server.state().received());
  }

  @Test
  public void printsCustomTextOnTheReader() throws Exception {
    f.plugin.startPrintCustom("商户存根 金额: 12.34", f.callback);
    choose();
    assertEquals("00 打印成功", f.await(20000));
    assertEquals(Collections.singletonList("商户存根 金额: 12.34"), f.reader.getPrinted());
  }

  @Test
  public void printRefusesEmptyTextAndAReaderWithoutPrinter() throws Exception {
    f.plugin.startPrintCustom("", f.callback);
    assertEquals("09 打印数据为空", f.result);
    f.result = null;
    f.reader.setPrinter(false);
    f.plugin.startPrintCustom("x", f.callback);
    choose();
    assertEquals("11 设备不支持打印", f.await(15000));
    assertFalse(f.reader.getCommands().contains("0801"));
  }

  @Test
  public void readerErrorsReachTheCallback() throws Exception {
    f.reader.failWith("0801", 0x21);
    f.plugin.startPrintCustom("x", f.callback);
    choose();
    assertEquals("99 设备指令执行错误(2-33)", f.await(20000));
    f.result = null;
    f.reader.clearFailure();
    f.reader.setPaperOut(true);
    f.plugin.startPrintCustom("x", f.callback);
    assertEquals("99 打印机缺纸", f.await(10000));
    assertTrue(f.reader.getPrinted().isEmpty());
  }

  @Test
  public void aReaderThatDoesNotAnswerTimesOut() throws Exception {
    f.plugin.startSimpleDevChoose(f.callback);
    choose();
    assertEquals("00 ", f.await(15000));
    f.result = null;
    f.reader.setSilent(true);
    f.plugin.startPrintCustom("x", f.callback);
    assertEquals("99 发送请求失败", f.await(15000));
  }
}
